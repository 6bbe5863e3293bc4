package ru.cymebex.java.utils.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe: listeners may subscribe while events are being invoked from other threads.
 */
public class ConcurrentEventHandler<T> implements EventHandler<T>
{
    private final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void subscribe(Listener<T> listener)
    {
        listeners.add(listener);
    }

    @Override
    public void invoke(T event) throws Exception
    {
        for (Listener<T> listener : listeners)
        {
            listener.handle(event);
        }
    }
}
