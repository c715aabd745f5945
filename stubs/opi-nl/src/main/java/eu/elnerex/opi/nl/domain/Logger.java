// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

public interface Logger {

    void log(LogLevel logLevel, String line);
}
