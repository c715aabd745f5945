package eu.elnerex.mapi.opi.serialization.xml;

/**
 * Selects whether channel0 and channel1 share one socket or use two.
 */
public enum SocketMode {

	/**
	 * Two separate sockets
	 */
	DUAL,

	/**
	 * Both channel0 and channel1 will use the same socket
	 */
	SINGLE
	;


}
