/*
 * Frames text messages over a TCP socket to a terminal: each message goes out as a 4-byte
 * big-endian byte count followed by its bytes, and read() takes messages back off the socket in
 * the same form. connect() replaces any earlier socket with a fresh one from the SocketFactory,
 * and only a successful connect sets the output stream that send() writes to. Outcomes reach the
 * caller through the Delegate rather than as exceptions: connected or connectionFailed from
 * connect(), connectionLost from a failed write. waitForNextMessage() blocks in read() while
 * holding the socket's lock.
 */
package eu.elnerex.mapi.opi.terminal.client;

import eu.elnerex.mapi.core.logging.MPALogging;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public final class Channel0TerminalClientImpl implements Channel0Client {

	// port used when none is given
	private static final int DEFAULT_PORT = 20002;

	/**
	 * Milliseconds allowed for the TCP connect in connect() only.
	 */
	private static final int SOCKET_CONNECT_TIMEOUT = 4000;

	private final int port;

	private final String host;

	private Socket socket;

	private OutputStream out;

	private Delegate delegate;

	/**
	 * Set while disconnect() runs, so a nested call during it does nothing.
	 */
	private boolean disconnecting;

	private final SocketFactory socketFactory;

	Channel0TerminalClientImpl(final String host, final SocketFactory socketFactory) {
		this(host, DEFAULT_PORT, socketFactory);
	}

	/**
	 * Creates {@link Channel0TerminalClientImpl}
	 *
	 * @param host Terminal IP address
	 */
	Channel0TerminalClientImpl(final String host, final int port, final SocketFactory socketFactory) {
		this.port = port;
        this.host = host;
        this.socketFactory = socketFactory;
    }

	public void send(final String message) {
		try {
			MPALogging.log("Sending: " + message);
			// Locking keeps each prefix and its body together when senders run at once. out is
			// only set after a successful connect; before that, the send fails like a lost link.
			if (this.out == null) {
				throw new IOException("Not connected");
			}
			synchronized (this.out) {
				// The prefix is the byte length from the platform default charset, not the
				// character count, written big-endian by ByteBuffer: "ABC" goes out as 00 00 00 03
				// followed by its three bytes.
				this.out.write(ByteBuffer.allocate(4).putInt(message.getBytes().length).array());
				this.out.write(message.getBytes());
			}
		} catch (IOException e) {
			MPALogging.log("Unable to write to socket, " + e);
			// Failures are reported only through the delegate, so delegate(...) must have been
			// called before send() or connect().
			this.delegate.connectionLost();
		}
	}

	/**
	 * Method for reading from the socket.
	 * 
	 * @return The read string
	 * @throws IOException
	 */
	private String read() throws IOException {
		// Stays empty when socket is null, so read() then returns "".
		byte[] result = new byte[0];
		byte[] buff = new byte[1024];
		int totalBytesRead = 0;
		if (this.socket != null) {
			synchronized (this.socket) {
				final InputStream in = this.socket.getInputStream();
				// 4-byte length prefix
				new DataInputStream(in).readFully(buff, 0, 4);
                // Example: a 2500-byte message is read in chunks of at most 1024, 1024 and 452,
                // each capped so that no bytes of the following message are consumed.
                int expectedBytes = ByteBuffer.wrap(buff, 0, 4).getInt();
				if (expectedBytes < 0) {
					throw new IOException("Invalid message length: " + expectedBytes);
				}
				if (expectedBytes != 0) {
					MPALogging.log("Trying to read " + expectedBytes + "  bytes from socket " + this.host + ":"
							+ this.port);
					int bytesRead;
					// Stops at the expected count, or when read returns -1 at end of stream, in
					// which case the bytes gathered so far are returned.
					while ((this.socket != null) && ((bytesRead = in.read(buff, 0,
							Math.min(buff.length, expectedBytes - totalBytesRead))) > -1)) {
						byte[] tempResult = new byte[result.length + bytesRead];
						System.arraycopy(result, 0, tempResult, 0, result.length);
						System.arraycopy(buff, 0, tempResult, result.length, bytesRead);
						result = tempResult;
						totalBytesRead += bytesRead;
						if (totalBytesRead == expectedBytes) {
							break;
						}
					}
				} else {
					// A zero-length frame yields null, the same value waitForNextMessage() gives
					// on an IOException.
					return null;
				}
			}
		}
		return new String(result);
	}

	@Override
    public void connect() {
        this.closePreviousSocket();
        // A new socket each time, because a closed Socket cannot be connected again.
        this.socket = socketFactory.createSocket();
        try {
            MPALogging.log("Opening socket " + this.host + ":" + this.port + " with a timeout: " + SOCKET_CONNECT_TIMEOUT);
            this.socket.connect(new InetSocketAddress(this.host, this.port), SOCKET_CONNECT_TIMEOUT);
            this.out = this.socket.getOutputStream();
            // out is assigned before connected() fires, so the delegate can already send from that
            // callback.
            this.delegate.connected();
        } catch (IOException e) {
            MPALogging.log("Unable to open socket on " + this.host + ":" + this.port + ", " + e);
            this.delegate.connectionFailed();
        }
    }

	public void disconnect() {
		if (!this.disconnecting) {
			this.disconnecting = true;
			MPALogging.log("Trying to disconnect");
			if ((this.socket != null) && (!this.socket.isClosed())) {
				try {
					this.socket.shutdownInput();
					this.socket.close();
				} catch (IOException e) {
					MPALogging.log("Unable to close socket on " + this.host + ":" + this.port + " ," + e);
				}
				// Nulling makes isConnected() false and makes a later read() return "".
				this.socket = null;
			}
			this.disconnecting = false;
		}
	}

	private void closePreviousSocket() {
		if (this.socket != null && (!this.socket.isClosed())) {
			try {
				// A reader blocked in read() holds the socket's lock, which close() waits for: shutting
				// the input down first ends that read, as disconnect() does.
				this.socket.shutdownInput();
				this.socket.close();
			} catch (IOException e) {
				this.delegate.connectionLost();
			}
		}
	}

	public void delegate(Channel0Client.Delegate delegate) {
		this.delegate = delegate;
	}

	public String waitForNextMessage() {
		try {
			final String data = read();
			MPALogging.log("Read: " + data);
			return data;
		} catch (IOException e) {
			// End of stream before the length prefix, a negative length or a socket error all end
			// here as null.
			return null;
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final Channel0TerminalClientImpl that = (Channel0TerminalClientImpl) o;

		if (this.port != that.port) {
			return false;
		}
		// Only host and port count, so two clients for the same endpoint are equal whatever their
		// connection state.
		return this.host != null ? this.host.equals(that.host) : that.host == null;

	}

	@Override
	public int hashCode() {
		int result = this.port;
		result = 31 * result + (this.host != null ? this.host.hashCode() : 0);
		return result;
	}

    @Override
    public boolean isConnected() {
        return this.socket != null && this.socket.isConnected();
    }
}
