package ru.cymebex.java.utils.events;

/**
 * Calls every subscribed listener with each event passed to invoke.
 */
public interface EventHandler<T>
{
    void subscribe(Listener<T> listener);

    /**
     * What a listener throws leaves invoke, and the listeners after it are not called.
     */
    void invoke(T event) throws Exception;

    @FunctionalInterface
    interface Listener<T>
    {
        void handle(T event) throws Exception;
    }
}
