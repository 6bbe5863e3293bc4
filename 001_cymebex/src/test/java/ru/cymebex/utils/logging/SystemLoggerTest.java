/*
 * Captures System.out while logging through SystemLogger and checks the line format "[LEVEL]
 * context> message". It also checks that debug lines are hidden at INFO, that a null context drops
 * the prefix, and how exceptions are appended with and without stack dumps.
 */
package ru.cymebex.utils.logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class SystemLoggerTest {
    @Test
    void writesMessagesWithContextToConsole() {
        var console = new ByteArrayOutputStream();
        var out = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            SystemLogger.initializeLogging(Level.INFO, null);
            SystemLogger.message("started", "Test");
            SystemLogger.warning("careful", "Test");
            SystemLogger.debug("hidden", "Test");
            SystemLogger.error("failed", null);
            SystemLogger.error("quiet", "Test", new IllegalStateException("plain"));
            SystemLogger.setExceptionDumping(true);
            SystemLogger.error("broken", "Test", new IllegalStateException("outer", new IOException("inner")));
        } finally {
            System.setOut(out);
        }
        String text = console.toString();
        assertTrue(text.contains("[INFO] Test> started"));
        assertTrue(text.contains("[WARNING] Test> careful"));
        assertFalse(text.contains("hidden"));
        assertTrue(text.contains("[SEVERE] failed"));
        // Without dumping, an exception adds a CRLF and then ClassName:message only. With dumping
        // on, a stack trace follows, and each cause is added after "caused by".
        assertTrue(text.contains("Test> quiet\r\nIllegalStateException:plain" + System.lineSeparator()));
        assertTrue(text.contains("Test> broken\r\nIllegalStateException:outer\nStack trace:\nru.cymebex.utils.logging.SystemLoggerTest"));
        assertTrue(text.contains("caused by IOException:inner\nStack trace:"));
        // The no-argument overload, called once logging is set up, is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, SystemLogger::initializeLogging);
    }
}
