// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.util;

import java.io.InputStream;

/**
 * Frames messages for the wire and reads them back.
 */
public interface Coder {

    byte[] encodeMessage(byte[] message);

    /**
     * Blocks until one whole message has been read. Throws an unchecked exception at the end of
     * the stream or on a read error.
     */
    byte[] decodeMessage(InputStream inputStream);
}
