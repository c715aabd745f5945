/*
 * Enumerates the failures MAPI reports to callers, each pairing a fixed numeric code with a
 * readable description; ErrorDelegate.onError receives one of these values.
 */
package eu.elnerex.mapi.core;

/**
 * This lists all potential errors that can occur by the MAPI implementation.
 */
public enum MAPIError {
    FLOW_ALREADY_HAPPENING(0, "A flow is currently already happening."),
    TERMINAL_CONNECTION_LOST(1, "Connection lost to the terminal."),
    FAILED_TO_CONNECT_TO_TERMINAL(2, "Failed to connect to the terminal."),
    RESPONSE_TIMEOUT(3, "Response timeout occurred."),
    AUTH_AND_CAP_FLOW_NOT_SUPPORTED(4, "The authorise and capture flow isn't yet supported."),
    RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL(5, "Received an unknown message from the payment terminal."),
    VOID_SPECIFIC_SALE_NOT_SUPPORTED(6, "Trying to void a specific payment. This isn't yet supported. " +
                                        "Only the last sale transaction can be voided."),
    NOT_A_FLOW_HAPPENING(7, "There isn't a flow happening at the moment."),
    SECONDARY_FLOW_ALREADY_HAPPENING(8, "A secondary flow is already happening");

    private final int code;
    private final String description;

    /**
     * Codes are assigned by hand, not taken from ordinal(), so they stay fixed if constants are
     * reordered; here each constant's code matches its position, 0 through 8.
     */
    MAPIError(int code, String description) {

        this.code = code;
        this.description = description;
    }

    public int code() {
        return code;
    }

    public String description() {
        return description;
    }

}
