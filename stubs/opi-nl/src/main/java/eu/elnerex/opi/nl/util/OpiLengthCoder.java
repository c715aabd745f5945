// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * A 4-byte big-endian byte count, then the bytes.
 */
public class OpiLengthCoder implements Coder {

    @Override
    public byte[] encodeMessage(byte[] message) {
        return ByteBuffer.allocate(4 + message.length).putInt(message.length).put(message).array();
    }

    @Override
    public byte[] decodeMessage(InputStream inputStream) {
        try {
            DataInputStream in = new DataInputStream(inputStream);
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Invalid message length: " + length);
            }
            byte[] message = new byte[length];
            in.readFully(message);
            return message;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
