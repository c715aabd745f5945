// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.util;

/**
 * The coder for INCOMPATIBLE OPI-NL terminals. It frames as {@link OpiLengthCoder} does.
 */
public class OpiNlCoder extends OpiLengthCoder {
}
