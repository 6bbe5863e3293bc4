package ru.cymebex.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a java class field as a json array
 * Remember, that arrays are always as {@link java.util.Collection}
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONArrayProperty {
    /**
     * Class of each element; every element is converted by serializer.
     */
    Class<?> type();
    Class<? extends JSONSerializer<?>> serializer() default DefaultPropertySerializer.class;

    /**
     * When true, the field gets an immutable collection, and null elements fail deserialization.
     */
    boolean unmodifable() default false;
    /**
     * Must match the declared field type.
     */
    CollectionType collectionType() default CollectionType.List;

    enum CollectionType {
        Set,
        List
    }
}
