package ru.cymebex.json;

/**
 * Unchecked, so that it also leaves stream lambdas and servlet code that do not declare it.
 */
public class SerializationException extends RuntimeException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
