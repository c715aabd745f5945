package eu.elnerex.mapi.core.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder for all logging in MPA.
 */
public class MPALogging {

    /**
     * Plain static list. Register loggers before logging starts, because adding one while log()
     * iterates on another thread can throw ConcurrentModificationException.
     */
    private static List<MPALogger> loggers = new ArrayList<>();

    /**
     * Registers a new logger for MPA.
     * @param logger logger to be added to the list
     */
    public static void addLogger(MPALogger logger) {
        loggers.add(logger);
    }

    /**
     * Prefixes log line with current thread's name and sends that log line over to all registered loggers.
     * @param line log line from MPA.
     * @see #addLogger(MPALogger)
     */
    public static void log(String line) {
        for (MPALogger logger : loggers) {
            // With no loggers registered, lines are dropped.
            logger.log(Thread.currentThread().getName() + ": " + line);
        }
    }

    /**
     * This logs line and formatted exception to all loggers.
     * @param line log line from MPA.
     * @param exception exception that needs additional logging.
     */
    public static void log(String line, Exception exception) {
        // Each logger gets the prefixed line, then the whole stack trace as a second call. The
        // trace is rendered once per logger.
        for (MPALogger logger : loggers) {
            logger.log(Thread.currentThread().getName() + ": " + line);
            StringWriter stringWriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringWriter));
            logger.log(stringWriter.toString());
        }
    }
}
