/*
 * Converts between Java values and org.json values in both directions, choosing a branch by the
 * value's runtime class when writing and by the requested class when reading. Boxed numbers,
 * booleans, strings and JSON containers pass straight through. Collections and maps are rebuilt
 * element by element through mutual recursion of putToJSONObject and putToJSONArray. Other types
 * go to a JSONCustomTypeConverter registered with addConverter, looked up through the shared
 * converters map, which also caches subtype matches. Readers return null for JSON null and throw
 * ClassCastException when no branch or converter fits.
 */
package ru.cymebex.json.convert;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONCaster {
    /**
     * Keyed by class; holds both converters from addConverter and entries cached by
     * findConverterForType, so later writes during lookups happen while other callers read.
     */
    private final Map<Class<?>, JSONCustomTypeConverter<?>> converters = new ConcurrentHashMap<>();

    /**
     * A second call for the same class replaces the first; a converter registered for a supertype
     * or interface also serves subclasses through findConverterForType.
     */
    public <T> void addConverter(Class<T> type, JSONCustomTypeConverter<T> converter) {
        converters.put(type, converter);
    }

    @SuppressWarnings("unchecked")
    public <T> void putToJSONObject(JSONObject jsonObject, String key, T value) {
        // The cast selects the put(String, Object) overload; in org.json a null value there
        // removes the key rather than storing JSON null.
        if (value == null) {
            jsonObject.put(key, (Object) null);
            return;
        }
        Class<?> targetType = value.getClass();

        // Exact class equality, so subclasses of JSONObject or JSONArray and types such as Byte or
        // BigDecimal skip this branch and fall through to the later checks.
        if (targetType.equals(Short.class) ||
                targetType.equals(Integer.class) ||
                targetType.equals(Float.class) ||
                targetType.equals(Double.class) ||
                targetType.equals(Long.class) ||
                targetType.equals(Boolean.class) ||
                targetType.equals(String.class) ||
                targetType.equals(JSONObject.class) ||
                targetType.equals(JSONArray.class)
        ) {
            jsonObject.put(key, value);
        } else if (value instanceof Collection<?> list) {
            JSONArray array = new JSONArray();
            // The array snapshot gives index access to any Collection, so a Set's elements get
            // indices 0, 1, ... in its iteration order.
            Object[] values = list.toArray();
            for (int i = 0; i < list.size(); i++) {
                putToJSONArray(array, i, values[i]);
            }
            jsonObject.put(key, array);
        } else if (value instanceof Map<?,?> map) {
            JSONObject jsonMap = new JSONObject();
            // Keys are stringified, so map keys 1 and "1" both become "1" and the one visited
            // later overwrites the other.
            for (Object k : map.keySet()) {
                putToJSONObject(jsonMap, k.toString(), map.get(k));
            }
            jsonObject.put(key, jsonMap);
        } else {
            // find converter for type
            JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>) findConverterForType(targetType);
            if (converter != null) {
                // The converter gets the runtime class, not any declared type of the caller.
                jsonObject.put(key, converter.toJSON(value, targetType));
            } else {
                //just put
                jsonObject.put(key, value);
            }
        }
    }

    /**
     * Tries an exact match first, then the first registered class the target is assignable to, in
     * the map's iteration order, which ConcurrentHashMap leaves unspecified; if two registered
     * supertypes match, either may win. A miss returns null and is not cached, so repeated misses
     * rescan the whole map.
     */
    private <T> JSONCustomTypeConverter<T> findConverterForType(Class<T> targetType) {
        if (converters.containsKey(targetType)) {
            return (JSONCustomTypeConverter<T>)converters.get(targetType);
        }

        // search for converter in hierarchy
        for (Class<?> type: converters.keySet()) {
            if (type.isAssignableFrom(targetType)) {
                JSONCustomTypeConverter<?> converter = converters.get(type);
                converters.put(targetType, converter);
                return (JSONCustomTypeConverter<T>)converter;
            }
        }
        return null;
    }

    /**
     * Same dispatch as putToJSONObject, writing at an index; collection and map values recurse
     * through both methods.
     */
    public <T> void putToJSONArray(JSONArray jsonArray, int index, T value) {
        if (value == null) {
            jsonArray.put(index, (Object) null);
            return;
        }
        Class<?> targetType = value.getClass();

        if (targetType.equals(Short.class) ||
                targetType.equals(Integer.class) ||
                targetType.equals(Float.class) ||
                targetType.equals(Double.class) ||
                targetType.equals(Long.class) ||
                targetType.equals(Boolean.class) ||
                targetType.equals(String.class) ||
                targetType.equals(JSONObject.class) ||
                targetType.equals(JSONArray.class)
        ) {
            jsonArray.put(index, value);
        } else if (value instanceof Collection<?> list) {
            JSONArray array = new JSONArray();
            Object[] values = list.toArray();
            for (int i = 0; i < list.size(); i++) {
                putToJSONArray(array, i, values[i]);
            }
            jsonArray.put(index, array);
        } else if (value instanceof Map<?,?> map) {
            JSONObject jsonMap = new JSONObject();
            for (Object k : map.keySet()) {
                putToJSONObject(jsonMap, k.toString(), map.get(k));
            }
            jsonArray.put(index, jsonMap);
        } else {
            // find converter for type
            JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>) findConverterForType(targetType);
            if (converter != null) {
                jsonArray.put(index, converter.toJSON(value, targetType));
            } else {
                //just put
                jsonArray.put(index, value);
            }
        }
    }

    /**
     * Calls the enum's static valueOf reflectively, so the string must equal a constant name
     * exactly, case included; an unknown name or any reflection failure surfaces as
     * RuntimeException.
     */
    private <T> T enumFromString(String value, Class<T> enumType) {
        try {
            Method method = enumType.getMethod("valueOf", String.class);
            return (T)method.invoke(null,value);
        } catch (Exception e) {
            throw new RuntimeException("Enum casting failed", e);
        }
    }
    @SuppressWarnings("unchecked")
    public <T> T castValueFromJSONMap(JSONObject jsonObject, String key, Class<T> targetType) {
        // isNull is true for a missing key as well as JSON null, and null is returned even when
        // targetType is a primitive class.
        if (jsonObject.isNull(key))
            return null;
        if (targetType.isEnum()) {
            return enumFromString(jsonObject.getString(key), targetType);
        }
        if (targetType.equals(JSONArray.class)) {
            return (T)jsonObject.getJSONArray(key);
        }
        if (targetType.equals(JSONObject.class)) {
            return (T)jsonObject.getJSONObject(key);
        }
        if (targetType.equals(short.class) || targetType.equals(Short.class)) {
            // The int is narrowed, so 70000 becomes 70000 - 65536 = 4464 rather than failing.
            return (T)Short.valueOf((short)jsonObject.getInt(key));
        }
        if (targetType.equals(int.class) || targetType.equals(Integer.class)) {
            return (T)Integer.valueOf(jsonObject.getInt(key));
        }
        if (targetType.equals(float.class) || targetType.equals(Float.class)) {
            return (T)Float.valueOf(jsonObject.getFloat(key));
        }
        if (targetType.equals(double.class) || targetType.equals(Double.class)) {
            return (T)Double.valueOf(jsonObject.getDouble(key));
        }
        if (targetType.equals(long.class) || targetType.equals(Long.class)) {
            return (T)Long.valueOf(jsonObject.getLong(key));
        }
        if (targetType.equals(boolean.class) || targetType.equals(Boolean.class)) {
            return (T)Boolean.valueOf(jsonObject.getBoolean(key));
        }
        if (targetType.equals(String.class)) {
            return (T)jsonObject.getString(key);
        }
        // A class gives no element types, so elements keep their plain JSON values.
        if (targetType.equals(Set.class)) {
            // HashSet drops duplicates, so [1, 1, 2] reads as {1, 2}; targets such as
            // HashSet.class or ArrayList.class do not equal these interfaces and go to converter
            // lookup instead.
            return (T) new HashSet<>(jsonObject.getJSONArray(key).toList());
        }
        if (targetType.equals(List.class)) {
            return (T) jsonObject.getJSONArray(key).toList();
        }
        if (targetType.equals(Map.class)) {
            return (T) jsonObject.getJSONObject(key).toMap();
        }

        //find converter.
        JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>) findConverterForType(targetType);
        if (converter != null) {
            // The converter receives the container and key, so it reads and interprets the raw
            // value itself.
            return converter.fromJSONMap(jsonObject, key, targetType);
        }
        throw new ClassCastException("Unable to cast json value to " + targetType);
    }

    @SuppressWarnings("unchecked")
    private <T> T castValueFromString(String key, Class<T> targetType) {
        if (targetType.equals(short.class) || targetType.equals(Short.class)) {
            return (T)Short.valueOf(key);
        }
        if (targetType.equals(int.class) || targetType.equals(Integer.class)) {
            return (T)Integer.valueOf(key);
        }
        if (targetType.equals(float.class) || targetType.equals(Float.class)) {
            return (T)Float.valueOf(key);
        }
        if (targetType.equals(double.class) || targetType.equals(Double.class)) {
            return (T)Double.valueOf(key);
        }
        if (targetType.equals(long.class) || targetType.equals(Long.class)) {
            return (T)Long.valueOf(key);
        }
        if (targetType.equals(boolean.class) || targetType.equals(Boolean.class)) {
            return (T)Boolean.valueOf(key);
        }
        if (targetType.equals(String.class)) {
            return (T)key;
        }
        //find converter.
        JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>)findConverterForType(targetType);
        if (converter != null) {
            return converter.fromString(key, targetType);
        }

        throw new ClassCastException("Unable to cast string value to " + targetType);
    }

    @SuppressWarnings("unchecked")
    public <T> T castValueFromJSONArray(JSONArray jsonArray, int index, Class<T> targetType) {
        // Same order of checks as castValueFromJSONMap, reading by index; a null slot yields null.
        if (jsonArray.isNull(index))
            return null;
        if (targetType.isEnum()) {
            return enumFromString(jsonArray.getString(index), targetType);
        }
        if (targetType.equals(JSONArray.class)) {
            return (T)jsonArray.getJSONArray(index);
        }
        if (targetType.equals(JSONObject.class)) {
            return (T)jsonArray.getJSONObject(index);
        }
        if (targetType.equals(short.class) || targetType.equals(Short.class)) {
            return (T)Short.valueOf((short)jsonArray.getInt(index));
        }
        if (targetType.equals(int.class) || targetType.equals(Integer.class)) {
            return (T)Integer.valueOf(jsonArray.getInt(index));
        }
        if (targetType.equals(float.class) || targetType.equals(Float.class)) {
            return (T)Float.valueOf(jsonArray.getFloat(index));
        }
        if (targetType.equals(double.class) || targetType.equals(Double.class)) {
            return (T)Double.valueOf(jsonArray.getDouble(index));
        }
        if (targetType.equals(long.class) || targetType.equals(Long.class)) {
            return (T)Long.valueOf(jsonArray.getLong(index));
        }
        if (targetType.equals(boolean.class) || targetType.equals(Boolean.class)) {
            return (T)Boolean.valueOf(jsonArray.getBoolean(index));
        }
        if (targetType.equals(String.class)) {
            return (T)jsonArray.getString(index);
        }
        // A class gives no element types, so elements keep their plain JSON values.
        if (targetType.equals(Set.class)) {
            return (T) new HashSet<>(jsonArray.getJSONArray(index).toList());
        }
        if (targetType.equals(List.class)) {
            return (T) jsonArray.getJSONArray(index).toList();
        }
        if (targetType.equals(Map.class)) {
            return (T) jsonArray.getJSONObject(index).toMap();
        }

        //find converter.
        JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>) findConverterForType(targetType);
        if (converter != null) {
            return converter.fromJSONArray(jsonArray, index, targetType);
        }
        throw new ClassCastException("Unable to cast json value to " + targetType);
    }

    /**
     * Each element is cast on its own with the same target class, so null slots become null
     * entries and one bad element aborts the whole list.
     */
    public <T> List<T> castJSONToList(JSONArray jsonArray, Class<T> targetType) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(castValueFromJSONArray(jsonArray, i, targetType));
        }
        return list;
    }

    /**
     * Keys go through castValueFromString, values through castValueFromJSONMap. Distinct strings
     * that parse to the same key, such as "1" and "01" for Integer, collapse to one entry, the
     * last in keySet order winning.
     */
    public <K, V> Map<K, V> castJSONToMap(JSONObject jsonObject, Class<K> keyType, Class<V> valueType) {
        Map<K, V> map = new HashMap<>();
        for (String keyName : jsonObject.keySet()) {
            K key = castValueFromString(keyName, keyType);
            V value = castValueFromJSONMap(jsonObject, keyName, valueType);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Only a converter can build the object; there are no built-in branches here.
     */
    public <T> T castJSONToObject(JSONObject json, Class<T> targetType) {
        JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>)findConverterForType(targetType);
        if (converter != null) {
            return converter.fromJSONObject(json, targetType);
        }
        throw new ClassCastException("Failed to cast JSONObject to " + targetType);
    }

    public <T> JSONObject castObjectToJSON(T object, Class<T> targetType) {
        // Lookup uses the passed class, not the object's runtime class, so a subclass instance is
        // written with the converter for targetType.
        JSONCustomTypeConverter<T> converter = (JSONCustomTypeConverter<T>)findConverterForType(targetType);
        if (converter != null) {
            return converter.toJSON(object, targetType);
        }
        throw new ClassCastException("Failed to cast " + targetType + " to JSONObject");
    }

    public <K, V> JSONObject castMapToJSON(Map<K, V> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // Each key must be non-null, since it is stringified with toString.
            String key = entry.getKey().toString();
            putToJSONObject(json, key, entry.getValue());
        }
        return json;
    }

    public <T, L extends List<T>> JSONArray castListToJSON(L list) {
        JSONArray json = new JSONArray();
        int i = 0;
        for (T item : list) {
            // Post-increment assigns consecutive indices from 0 in the list's iteration order.
            putToJSONArray(json, i++, item);
        }
        return json;
    }

}
