/*
 * Marks a method as a property, kept at run time, naming the JSONSerializer class for it;
 * DefaultPropertySerializer unless set.
 */
package ru.cymebex.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONAnnotationProperty {
    Class<? extends JSONSerializer> value() default DefaultPropertySerializer.class;
}
