/*
 * Annotates a method parameter with a name, a type and a serializer class, kept at runtime so
 * reflection can read them.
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
public @interface JRPCArrayArgument {
    String name();
    Class<?> type();
    /**
     * Falls back to DefaultPropertySerializer unless given.
     */
    Class<? extends JSONSerializer<?>> serializer() default DefaultPropertySerializer.class;
}
