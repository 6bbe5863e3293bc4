/*
 * Annotates a method parameter with a name, separate key and value types, and a serializer class
 * for each, kept at runtime so reflection can read them.
 */
package ru.cymebex.json.rpc.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.cymebex.json.DefaultPropertySerializer;
import ru.cymebex.json.JSONSerializer;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface JRPCMapArgument {
    String name();
    Class<?> keyType();
    Class<?> valueType();
    /**
     * Each of the two serializers defaults to DefaultPropertySerializer on its own.
     */
    Class<? extends JSONSerializer<?>> keySerializer() default DefaultPropertySerializer.class;
    Class<? extends JSONSerializer<?>> valueSerializer() default DefaultPropertySerializer.class;
}
