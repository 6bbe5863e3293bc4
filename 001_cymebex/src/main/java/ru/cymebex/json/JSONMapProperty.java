/*
 * Field annotation, kept at runtime, telling DefaultObjectSerializer to store a Map as a JSON
 * object with the given key and value types and serializers.
 */
package ru.cymebex.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a java class field as a json map
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONMapProperty {
    Class<?> keyType();
    Class<?> valueType();
    Class<? extends JSONSerializer<?>> keySerializer() default DefaultPropertySerializer.class;
    Class<? extends JSONSerializer<?>> valueSerializer() default DefaultPropertySerializer.class;
}
