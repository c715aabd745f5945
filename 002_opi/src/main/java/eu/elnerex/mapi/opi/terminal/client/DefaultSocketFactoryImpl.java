/*
 * Supplies plain unconnected sockets; connect() applies host, port and timeout.
 */
package eu.elnerex.mapi.opi.terminal.client;

import java.net.Socket;

public class DefaultSocketFactoryImpl implements SocketFactory {

	@Override
	public Socket createSocket() {
		return new Socket();
	}

}
