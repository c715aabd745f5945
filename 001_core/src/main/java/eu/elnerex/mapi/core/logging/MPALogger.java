package eu.elnerex.mapi.core.logging;

/**
 * Receives every log line of MPA once it is registered with {@link MPALogging#addLogger(MPALogger)}.
 */
public interface MPALogger {

    void log(String line);
}
