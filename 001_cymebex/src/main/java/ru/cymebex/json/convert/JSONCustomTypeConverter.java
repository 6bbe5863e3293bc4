/*
 * Defines how a custom type is read from a JSON object field, an array slot, a whole object or a
 * string key, and gives a reflective default for writing it back.
 */
package ru.cymebex.json.convert;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JSONCustomTypeConverter<T> {
    T fromJSONMap(JSONObject jsonObject, String key, Class<?> targetType);
    T fromJSONArray(JSONArray jsonArray, int index, Class<?> targetType);
    T fromJSONObject(JSONObject json, Class<?> targetType);
    T fromString(String value, Class<?> targetType);
    /**
     * Copies public fields, inherited ones included, plus every field declared on the runtime
     * class; a public declared field appears in both lists and is simply put twice under one name.
     */
    default JSONObject toJSON(T value, Class<?> targetType) {
        if (value == null)
            return null;
        JSONObject json = new JSONObject();
        List<Field> fields = new ArrayList<>();
        Class<?> cls = value.getClass();
        fields.addAll(List.of(cls.getFields()));
        fields.addAll(List.of(cls.getDeclaredFields()));
        for (Field field: fields) {
            field.setAccessible(true);
            try {
                json.put(field.getName(), field.get(value));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return json;
    }

}
