package ru.cymebex.utils.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * The handler that SystemLogger always names in the LogManager configuration; LogManager creates
 * it by class name. Writes each record that passes its level to the console, one line each.
 */
public class LogHandler extends Handler
{
    @Override
    public void publish(LogRecord record)
    {
        if (isLoggable(record))
        {
            System.out.println("[" + record.getLevel().getName() + "] " + record.getMessage());
        }
    }

    @Override
    public void flush()
    {
        System.out.flush();
    }

    @Override
    public void close()
    {
        flush();
    }
}
