/*
 * Marks a type, kept at run time, with the JSONSerializer class for the whole object;
 * DefaultObjectSerializer unless set.
 */
package ru.cymebex.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONSerializable {
    Class<? extends JSONSerializer> value() default DefaultObjectSerializer.class;
}
