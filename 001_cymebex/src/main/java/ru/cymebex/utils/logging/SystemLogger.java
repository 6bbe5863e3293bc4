package ru.cymebex.utils.logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringJoiner;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class SystemLogger extends Logger
{
    /**
     * Holds the single logger created by initializeLogging; it stays null until then, so every
     * static logging method throws NullPointerException if called before initialization.
     */
    private static SystemLogger instance = null;
    public static final String LOGGER_NAME = "SystemLogger";
    /**
     * Volatile so a change made on one thread is seen by recursiveDumpException on others.
     */
    private static volatile boolean dumpExceptions = false;

    public static void setExceptionDumping(boolean needDump)
    {
        dumpExceptions = needDump;
    }


    private synchronized static SystemLogger getInstance()
    {
        return instance;
    }

    /**
     * Builds LogManager properties text, e.g. level FINE with only LogHandler gives
     * "handlers=ru.cymebex.utils.logging.LogHandler", CRLF, ".level=FINE".
     */
    private static InputStream getConfigAsStream(Level level, Collection<Class<? extends Handler>> handlers)
    {
        StringJoiner sj = new StringJoiner(",");
        for (Class<? extends Handler> cls : handlers) {
            sj.add(cls.getName());
        }

        return new ByteArrayInputStream(("handlers=" + sj + "\r\n.level=" + level.getName()).getBytes());
    }

    public static void initializeLogging()
    {
        initializeLogging(Level.ALL, null);
    }

    /**
     * A null handler collection is allowed; a second call throws because instance is already set.
     */
    public static void initializeLogging(Level logLevel, Collection<Class<? extends Handler>> customLogHandlers)
    {
        if (instance != null) {
            throw new IllegalStateException("Initialized already");
        }

        ArrayList<Class<? extends Handler>> handlers = new ArrayList<>();
        if (customLogHandlers != null) {
            handlers.addAll(customLogHandlers);
        }

        // LogHandler is always appended after any custom handlers, so it is configured even with
        // no custom ones.
        handlers.add(LogHandler.class);
        try (InputStream stream = getConfigAsStream(logLevel, handlers)) {
            // readConfiguration replaces the global LogManager settings with the generated
            // properties.
            LogManager.getLogManager().readConfiguration(stream);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to initialize logging");
        }

        // Assigned only after configuration succeeds, so a failed attempt leaves instance null and
        // initialization can be retried.
        instance = new SystemLogger();

    }

    private SystemLogger()
    {
        super(LOGGER_NAME, null);
        // Registering with LogManager gives this logger the root logger as parent, so its records
        // go to the root handlers named in the configuration.
        LogManager.getLogManager().addLogger(this);
    }

    public static void warning(String message, String context)
    {
        getInstance().warning(formatContext(context, message));
    }

    public static void debug(String message, String context)
    {
        // Logged at FINE, which appears only when the configured level is FINE or lower.
        getInstance().fine(formatContext(context, message));
    }

    public static void message(String message, String context)
    {
        getInstance().info(formatContext(context, message));
    }

    public static void error(String message, String context)
    {
        getInstance().severe(formatContext(context, message));
    }

    public static void error(String message, String context, Throwable throwable)
    {
        StringBuffer sb = new StringBuffer();
        recursiveDumpException(throwable, sb);
        // The exception dump follows the message after a CRLF, and the context prefix applies to
        // the combined text.
        getInstance().severe(formatContext(context, message + "\r\n" + sb));
    }


    /**
     * For example context "Net" and message "down" gives "Net> down"; a null context returns the
     * message unchanged.
     */
    private static String formatContext(String context, String message)
    {
        if (context != null) {
            return context + "> " + message;
        } else {
            return message;
        }
    }

    private static void recursiveDumpException(Throwable e, StringBuffer stringBuilder)
    {
        String cn = e.getClass().getSimpleName();
        String m = e.getMessage();
        Throwable cause = e.getCause();

        // Without dumping this is the whole output, e.g. "IOException:boom"; a null message prints
        // as "null".
        stringBuilder.append(cn).append(":").append(m);

        // stack traces and causes are only written when dumping is enabled
        if (!dumpExceptions) {
            return;
        }

        stringBuilder.append("\nStack trace:\n");

        for (StackTraceElement element : e.getStackTrace()) {
            stringBuilder.append(element.toString()).append("\n");
        }

        if (cause != null) {
            stringBuilder.append("caused by ");
            // Recursion follows the cause chain, appending one block per exception until a cause
            // is null.
            recursiveDumpException(cause, stringBuilder);
        }

    }
}
