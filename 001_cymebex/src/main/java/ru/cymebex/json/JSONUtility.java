/*
 * Holds the shared machinery the serializers call: a cache of serializer instances keyed by
 * serializer class, lookup of the serializer named by a type's @JSONSerializable annotation, and
 * helpers that map collections and maps element by element. serializeStructure and
 * deserializeStructure route a whole object to its annotated serializer; for
 * DefaultObjectSerializer, that serializer calls back into the collection, map and field helpers
 * here. The builtin type lists decide which values are passed through as plain JSON values rather
 * than as structures.
 */
package ru.cymebex.json;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtility {
    /**
     * One instance per serializer class is kept and reused by every caller on every thread, so a
     * serializer's fields are shared across all calls.
     */
    private static final Map<Class<? extends JSONSerializer<?>>, JSONSerializer<?>> serializers = new ConcurrentHashMap<>();

    public static JSONObject serializeStructure(Object source) throws SerializationException {
        if(source == null)
            return null;

        if(source instanceof JSONObject)
            return (JSONObject) source;

        Class<?> type = source.getClass();

        // Throws SerializationException when the class lacks @JSONSerializable.
        Class<? extends JSONSerializer<?>> serializerType = getSerializer(type);

        JSONSerializer instance = instantiateSerializer(serializerType);

        // The serializer must return a JSONObject, or this cast throws ClassCastException.
        return (JSONObject) instance.serialize(source);
    }

    public static <T> T deserializeStructure(JSONObject source, Class<T> type) throws SerializationException {
        if(source == null)
            return null;

        if(type.equals(JSONObject.class))
            return (T) source;

        Class<JSONSerializer<T>> serializerType = getSerializer(type);

        JSONSerializer<?> instance = instantiateSerializer(serializerType);

        return (T) instance.deserialize(source, type);
    }

    @SuppressWarnings("unchecked")
    private static <T, S extends JSONSerializer<T>> Class<S> getSerializer(Class<T> type) throws SerializationException {
        JSONSerializable serializerType = type.getAnnotation(JSONSerializable.class);
        if(serializerType == null)
            throw new SerializationException("Unable to serialize class " + type.getName() + " because @" + JSONSerializable.class.getName() + " is not present");
        return (Class<S>) (Class) serializerType.value();
    }

    @SuppressWarnings({"unchecked"})
    public static <S extends JSONSerializer<?>> S instantiateSerializer(Class<S> type) {
        // The lock makes the check and the put one step, so two threads asking for the same class
        // never both construct it.
        synchronized (serializers) {
            if (serializers.containsKey(type))
                return (S) serializers.get(type);

            try {
                // Serializer classes need a public no-argument constructor; failures are wrapped
                // in an unchecked RuntimeException, not SerializationException.
                S instance = type.getConstructor().newInstance();
                serializers.put(type, instance);
                return instance;
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Registers a ready instance under a serializer class, replacing any cached one, so later
     * lookups return it instead of constructing a new one.
     */
    public static <T, S extends JSONSerializer<T>> void addSerializer(Class<S> type, JSONSerializer<T> serializer) {
        synchronized (serializers) {
            serializers.put(type, serializer);
        }
    }

    public static <T> JSONArray serializeCollection(Collection<T> collection, Class<T> type, @Nullable Class<? extends JSONSerializer<T>> serializer) throws SerializationException {
        JSONArray array = new JSONArray();
        if(collection == null)
            return array;

        //noinspection unchecked
        if(serializer == null)
            serializer = isBuiltinOrPrimitive(type) ? (Class) DefaultPropertySerializer.class : JSONUtility.getSerializer(type);
        JSONSerializer<T> instance = instantiateSerializer(serializer);

        for (T item : collection) {
            array.put(instance.serialize(item));
        }
        return array;
    }

    public static <T> Stream<T> deserializeCollection(JSONArray array, Class<T> type, @Nullable Class<? extends JSONSerializer<T>> serializer) throws SerializationException {
        if(array == null)
            return null;

        //noinspection unchecked
        if(serializer == null)
            serializer = isBuiltinOrPrimitive(type) ? (Class) DefaultPropertySerializer.class : JSONUtility.getSerializer(type);
        JSONSerializer<T> instance = instantiateSerializer(serializer);

        // The returned stream is lazy and sequential; items are deserialized only when the caller
        // consumes it.
        return StreamSupport.stream(array.spliterator(), false).map(o -> instance.deserialize(o, type));
    }

    public static <K, V> JSONObject serializeMap(Map<K, V> map, Class<K> keyType, Class<V> valueType, @Nullable Class<? extends JSONSerializer<K>> keySerializer, @Nullable Class<? extends JSONSerializer<V>> valueSerializer) throws SerializationException {
        JSONObject object = new JSONObject();
        if(map == null)
            return object;

        //noinspection unchecked
        if(keySerializer == null)
            keySerializer = isBuiltinOrPrimitive(keyType) ? (Class) DefaultPropertySerializer.class : JSONUtility.getSerializer(keyType);
        JSONSerializer<K> keySerializerInstance = instantiateSerializer(keySerializer);

        //noinspection unchecked
        if(valueSerializer == null)
            valueSerializer = isBuiltinOrPrimitive(valueType) ? (Class) DefaultPropertySerializer.class : JSONUtility.getSerializer(valueType);
        JSONSerializer<V> valueSerializerInstance = instantiateSerializer(valueSerializer);

        for (K key : map.keySet()) {
            // Each key becomes the text of its serialized form, e.g. Integer 5 gives "5"; keys
            // whose texts match overwrite one another, and the later one in iteration wins.
            String keyName = keySerializerInstance.serialize(key).toString();
            object.put(keyName, valueSerializerInstance.serialize(map.get(key)));
        }
        return object;
    }

    public static <K, V> Map<K, V> deserializeMap(JSONObject object, Class<K> keyType, Class<V> valueType, @Nullable Class<? extends JSONSerializer<K>> keySerializer, @Nullable Class<? extends JSONSerializer<V>> valueSerializer) throws SerializationException {
        HashMap<K, V> map = new HashMap<>();
        // A null object gives null here, unlike serializeMap, which gives an empty object for a
        // null map.
        if(object == null)
            return null;

        //noinspection unchecked
        if(keySerializer == null)
            keySerializer = isBuiltinOrPrimitive(keyType) ? (Class) DefaultPropertySerializer.class : JSONUtility.getSerializer(keyType);
        JSONSerializer<K> keySerializerInstance = instantiateSerializer(keySerializer);

        //noinspection unchecked
        if(valueSerializer == null)
            valueSerializer = isBuiltinOrPrimitive(valueType) ? (Class) DefaultPropertySerializer.class : JSONUtility.getSerializer(valueType);
        JSONSerializer<V> valueSerializerInstance = instantiateSerializer(valueSerializer);

        for (String keyName : object.keySet()) {
            // Keys arrive as strings and rely on the key serializer to convert them back, e.g. in
            // DefaultPropertySerializer "5" for an Integer key goes through Long.valueOf to
            // Integer 5.
            K key = keySerializerInstance.deserialize(keyName, keyType);
            map.put(key, valueSerializerInstance.deserialize(object.get(keyName), valueType));
        }
        return map;
    }

    /**
     * Lists the declared fields of the type, then those of each superclass in turn up to Object,
     * including static and private ones; callers skip fields without property annotations.
     */
    static List<Field> getAllFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>(Arrays.asList(type.getDeclaredFields()));
        if(type.getSuperclass() != null)
            fields.addAll(getAllFields(type.getSuperclass()));

        return fields;
    }

    /**
     * Throws so the class cannot be instantiated even through reflection.
     */
    private JSONUtility() {
        throw new IllegalStateException();
    }

    /**
     * Types listed here are written as plain JSON values; others, such as byte or char, go through
     * serializeStructure instead.
     */
    private static final List<Class<?>> builtinTypes = List.of(short.class, Short.class, int.class, Integer.class, BigInteger.class, BigDecimal.class, float.class, Float.class, double.class, Double.class,
            long.class, Long.class, boolean.class, Boolean.class, String.class);
    private static final List<Class<?>> builtinIntegerTypes = List.of(short.class, Short.class, int.class, Integer.class, long.class, Long.class);
    private static final List<Class<?>> builtinDecimalTypes = List.of(float.class, Float.class, double.class, Double.class);

    public static boolean isBuiltinOrPrimitive(Class<?> type) {
        return builtinTypes.contains(type);
    }

    static boolean isPrimitiveInteger(Class<?> type) {
        return builtinIntegerTypes.contains(type);
    }

    static boolean isPrimitiveDecimal(Class<?> type) {
        return builtinDecimalTypes.contains(type);
    }

    /**
     * BigInteger and BigDecimal count as builtin but not as primitive numbers.
     */
    static boolean isPrimitiveNumber(Class<?> type) {
        return isPrimitiveDecimal(type) || isPrimitiveInteger(type);
    }
}
