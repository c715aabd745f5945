/*
 * Supplies each Socket the client connects; it must be unconnected.
 */
package eu.elnerex.mapi.opi.terminal.client;

import java.net.Socket;

public interface SocketFactory {

	Socket createSocket();
}
