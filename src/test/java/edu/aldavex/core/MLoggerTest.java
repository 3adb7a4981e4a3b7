/*
 * Checks how MLogger formats lines, filters by level, splits long messages and writes exceptions.
 * Output goes either to a PrintStream over a byte buffer or to a ServletContext whose log calls
 * are recorded.
 */
package edu.aldavex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

class MLoggerTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * JUnit creates a new instance for each test method by default, so every test starts with its
     * own empty buffer.
     */
    private final MLogger logger = new MLogger(new PrintStream(out, true));

    private String[] lines() {
        return out.toString().split(System.lineSeparator());
    }

    @Test
    void writesATimestampedLine() {
        logger.write(MLogger.MAJOR_LOG_LEVEL, "Label", "the message");

        String line = lines()[0];
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ *.*"), line);
        // The first 26 characters are the padded timestamp, followed by a space, the label, a
        // space and the message.
        assertEquals(" Label the message", line.substring(26));
    }

    @Test
    void filtersByLevelAndLevelZeroSilences() {
        logger.setLogLevel(MLogger.MAJOR_LOG_LEVEL);
        assertFalse(logger.isDebug());
        logger.write(MLogger.DEBUG_LEVEL, "L", "too detailed");
        logger.write(MLogger.MINOR_LOG_LEVEL, "L", "kept");
        // At MAJOR level the DEBUG write is dropped and the MINOR write is kept, which leaves
        // exactly one line.
        assertEquals(1, lines().length);
        assertTrue(lines()[0].endsWith(" L kept"));

        out.reset();
        logger.setLogLevel(MLogger.NO_LOGGING);
        // Once logging is off, even a write at NO_LOGGING level must print nothing.
        logger.write(MLogger.NO_LOGGING, "L", "silenced");
        assertEquals("", out.toString());
    }

    @Test
    void splitsLongMessagesIntoLinesOfAThousand() {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < 2500; i++) {
            // The letters cycle through the alphabet, so the three chunks start with different
            // letters: a at 0, m at 1000 (1000 mod 26 is 12) and y at 2000 (2000 mod 26 is 24).
            message.append((char) ('a' + i % 26));
        }
        logger.setSplitLines(true);
        logger.write(MLogger.DEBUG_LEVEL, "L", message.toString());

        String[] lines = lines();
        assertEquals(3, lines.length);
        // The prefix length is taken from the first line and reused for the others, which works
        // because the timestamp field is always 26 characters wide.
        String prefix = lines[0].substring(0, 26) + " L ";
        assertEquals(message.substring(0, 1000), lines[0].substring(prefix.length()));
        assertEquals(message.substring(1000, 2000), lines[1].substring(prefix.length()));
        assertEquals(message.substring(2000), lines[2].substring(prefix.length()));
    }

    @Test
    void writesTheExceptionAndItsStackTraceAtDebugLevel() {
        Exception boom = new IllegalStateException("boom");
        logger.write(MLogger.DEBUG_LEVEL, "L", "failed", boom);

        String[] lines = lines();
        assertTrue(lines[0].endsWith(" L failed"));
        // After the message comes a prefixed line naming the exception. The stack trace follows
        // unprefixed: its first line is the exception's toString and the next is a frame in this
        // test.
        assertTrue(lines[1].endsWith(" L Exception = java.lang.IllegalStateException: boom"));
        assertEquals("java.lang.IllegalStateException: boom", lines[2]);
        assertTrue(lines[3].trim().startsWith("at edu.aldavex.core.MLoggerTest"));

        out.reset();
        logger.setLogLevel(MLogger.MAJOR_LOG_LEVEL);
        logger.write(MLogger.MAJOR_LOG_LEVEL, "L", "failed", boom);
        // At MAJOR level the stack trace is left out, leaving only the message line and the
        // exception line.
        assertEquals(2, lines().length);
    }

    @Test
    void logsToTheServletContext() {
        List<Object[]> calls = new ArrayList<>();
        // A dynamic proxy implements ServletContext, records the arguments of every log call and
        // returns null from every method.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("log")) {
                        calls.add(args);
                    }
                    return null;
                });
        MLogger servletLogger = new MLogger(context);
        servletLogger.setSplitLines(true);
        Exception boom = new Exception("boom");

        servletLogger.write(MLogger.DEBUG_LEVEL, "L", "x".repeat(1500), boom);

        // Servlet output carries no timestamp. The 1500-character message is split into lines of
        // 1000 and 500, each after the label and a space. The stack trace goes as the Throwable of
        // a separate fourth log call.
        assertEquals("L " + "x".repeat(1000), calls.get(0)[0]);
        assertEquals("L " + "x".repeat(500), calls.get(1)[0]);
        assertEquals("L Exception = java.lang.Exception: boom", calls.get(2)[0]);
        assertEquals("Exception Stack trace : ", calls.get(3)[0]);
        assertSame(boom, calls.get(3)[1]);
        assertEquals(4, calls.size());
    }
}
