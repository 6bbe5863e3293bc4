package ru.cymebex.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a java class field as a json property
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONProperty {
    /**
     * One shared instance per class is used; it needs a public no-arg constructor unless
     * registered through addSerializer.
     */
    Class<? extends JSONSerializer> value() default DefaultPropertySerializer.class;
}
