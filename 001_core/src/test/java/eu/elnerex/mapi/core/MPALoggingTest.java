/*
 * Registers two loggers and checks that each gets every line in order, prefixed with the name of
 * the thread that logged it, and that logging with a throwable adds a further line starting with
 * the exception's class and message.
 */
package eu.elnerex.mapi.core;

import static org.junit.Assert.*;

import eu.elnerex.mapi.core.logging.MPALogging;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

public class MPALoggingTest {

    @Test
    public void everyRegisteredLoggerGetsEveryLineWithItsThreadName() throws Exception {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        MPALogging.addLogger(first::add);
        MPALogging.addLogger(second::add);

        Thread worker = new Thread(() -> MPALogging.log("connected"), "mapi-worker");
        worker.start();
        // Joining before the second log call fixes the order, so the worker's line is index 0.
        worker.join(5000);
        MPALogging.log("failed", new IllegalStateException("boom"));

        String here = Thread.currentThread().getName();
        for (List<String> lines : List.of(first, second)) {
            assertEquals(3, lines.size());
            assertEquals("mapi-worker: connected", lines.get(0));
            assertEquals(here + ": failed", lines.get(1));
            assertTrue(lines.get(2), lines.get(2).startsWith("java.lang.IllegalStateException: boom"));
        }
    }
}
