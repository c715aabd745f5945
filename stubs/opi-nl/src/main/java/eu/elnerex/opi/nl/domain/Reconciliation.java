// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

/**
 * Present on a Result when the terminal's response carried a Reconciliation; MAPI reads only its
 * presence.
 */
public final class Reconciliation {
}
