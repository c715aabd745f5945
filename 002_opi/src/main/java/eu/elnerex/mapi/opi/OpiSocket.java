/*
 * Declares a socket that connects, listens, writes raw bytes and closes without IOException.
 */
package eu.elnerex.mapi.opi;

import java.io.Closeable;
import java.io.IOException;

public interface OpiSocket extends Closeable {
    void connect() throws IOException;

    void startListeningForMessages();

    void write(byte[] payload) throws IOException;

    void close();
}
