/*
 * Lists two dialect constants, OPI_NL and OPI_DE, as an enum.
 */
package eu.elnerex.mapi.opi;

public enum OpiDialect {
    OPI_NL, OPI_DE
}
