package eu.elnerex.mapi.opi.terminal.client;

/**
 * Message channel to a terminal. Outcomes are reported to the Delegate, so set it before connect.
 */
public interface Channel0Client {

	void send(String message);

	void connect();

	void delegate(Channel0Client.Delegate delegate);

	void disconnect();

	/**
	 * Blocks until one whole message arrives. Returns null on a read failure or an empty frame.
	 */
	String waitForNextMessage();

    boolean isConnected();

	interface Delegate {

        /**
         * Callback for when response is received
         *
         * @param response text received as a response
         */
        void received(String response);

        /**
         * Callback for when connection to terminal is unsuccessful
         */
        void connectionFailed();

        /**
         * Callback for when connection to the terminal is lost
         */
        void connectionLost();

		void t2Timeout();

		void connected();
    }
}
