/*
 * Turns an object into a JSONObject and back by reflection, walking the fields of its class and
 * every superclass and handling only fields that carry one of the three property annotations. Each
 * handled field is stored under its own field name. Plain properties go to the serializer class
 * named in @JSONProperty, collections go through JSONUtility.serializeCollection and
 * deserializeCollection, and maps go through serializeMap and deserializeMap. Serializer instances
 * come from the shared cache in JSONUtility, so one instance serves every field that names the
 * same class. Deserializing first builds the target with its public no-argument constructor and
 * then sets each field found in the JSON.
 */
package ru.cymebex.json;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultObjectSerializer implements JSONSerializer<Object> {
    public Object serialize(Object source) throws SerializationException {
        // Subclass fields come before superclass fields, so if both declare the same name, the
        // superclass value is put later and replaces the subclass one under that key.
        List<Field> fields = JSONUtility.getAllFields(source.getClass());

        JSONObject json = new JSONObject();

        for (Field field : fields) {
            Annotation annotation = getAnnotation(field);
            if(annotation == null)
                continue;

            // Needed for private fields; without it field.get throws IllegalAccessException, which
            // is rethrown as SerializationException.
            field.setAccessible(true);

            if(annotation instanceof JSONProperty jsonProperty) {
                JSONSerializer serializer = JSONUtility.instantiateSerializer(jsonProperty.value());
                try {
                    json.put(field.getName(), serializer.serialize(field.get(source)));
                } catch (IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            }
            else if(annotation instanceof JSONArrayProperty jsonArrayProperty) {
                try {
                    // A null collection becomes an empty JSON array, so after a round trip the
                    // field holds an empty collection rather than null.
                    json.put(field.getName(), JSONUtility.serializeCollection((Collection) field.get(source), jsonArrayProperty.type(), (Class) jsonArrayProperty.serializer()));
                } catch (IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            }
            else if(annotation instanceof JSONMapProperty jsonMapProperty) {
                try {
                    json.put(field.getName(), JSONUtility.serializeMap((Map) field.get(source), jsonMapProperty.keyType(), jsonMapProperty.valueType(), (Class) jsonMapProperty.keySerializer(), (Class) jsonMapProperty.valueSerializer()));
                } catch (IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            }
        }

        return json;
    }

    @SuppressWarnings("unchecked")
    private Annotation getAnnotation(Field field) {
        // The list order sets precedence: a field with several of these annotations is handled
        // only as the first one found.
        for (Class<? extends Annotation> aClass : List.of(JSONProperty.class, JSONArrayProperty.class, JSONMapProperty.class)) {
            if(field.isAnnotationPresent(aClass))
                return field.getAnnotation(aClass);
        }
        return null;
    }

    public Object deserialize(Object source, Class<?> type) throws SerializationException {
        try {
            // getConstructor finds only public constructors, so a type without a public
            // no-argument one fails with NoSuchMethodException, wrapped in SerializationException.
            Object instance = type.getConstructor().newInstance();

            List<Field> fields = JSONUtility.getAllFields(type);

            JSONObject json = (JSONObject) source;
            for (Field field : fields) {
                Annotation annotation = getAnnotation(field);
                if(annotation == null)
                    continue;

                field.setAccessible(true);
                // A missing key is a field that serialize left out as null; the field keeps what
                // the constructor set.
                Object value = json.opt(field.getName());
                if(value == null)
                    continue;

                if(annotation instanceof JSONProperty jsonProperty) {
                    JSONSerializer serializer = JSONUtility.instantiateSerializer(jsonProperty.value());
                    field.set(instance, serializer.deserialize(value, field.getType()));
                }
                else if(annotation instanceof JSONArrayProperty jsonArrayProperty) {
                    // The stream is lazy, so each item is deserialized only during the collect
                    // below, and any item failure surfaces there.
                    Stream stream = JSONUtility.deserializeCollection((JSONArray) value, jsonArrayProperty.type(), (Class) jsonArrayProperty.serializer());
                    Collection collection = null;
                    if(jsonArrayProperty.unmodifable()) {
                        switch (jsonArrayProperty.collectionType()) {
                            case List -> collection = (Collection) stream.collect(Collectors.toUnmodifiableList());
                            // A Set drops equal items, e.g. the array [1, 1, 2] gives two
                            // elements.
                            case Set -> collection = (Collection) stream.collect(Collectors.toUnmodifiableSet());
                        }
                    }
                    else {
                        switch (jsonArrayProperty.collectionType()) {
                            case List -> collection = (Collection) stream.collect(Collectors.toList());
                            case Set -> collection = (Collection) stream.collect(Collectors.toSet());
                        }
                    }
                    field.set(instance, collection);
                }
                else if(annotation instanceof JSONMapProperty jsonMapProperty) {
                    Map<?, ?> map = JSONUtility.deserializeMap((JSONObject) value, jsonMapProperty.keyType(), jsonMapProperty.valueType(), (Class) jsonMapProperty.keySerializer(), (Class) jsonMapProperty.valueSerializer());
                    field.set(instance, map);
                }
            }

            return instance;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new SerializationException(e);
        }
    }
}
