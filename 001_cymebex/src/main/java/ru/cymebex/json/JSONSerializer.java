/*
 * Converts a T to a plain Object and back, signalling failure with SerializationException.
 */
package ru.cymebex.json;

public interface JSONSerializer<T> {
    Object serialize(T source) throws SerializationException;

    /**
     * The type argument names the class to rebuild, since source itself is untyped.
     */
    T deserialize(Object source, Class<?> type) throws SerializationException;

}
