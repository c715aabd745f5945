/*
 * Request types of the OPI protocol, each holding the text that toString() returns. STATUS maps to
 * "Login", not to a status text; the status query is STATUS_QUERY.
 */
package eu.elnerex.mapi.opi.de.payment;

public enum RequestType {
    CARD_PAYMENT("CardPayment"),
    PAYMENT_REFUND("PaymentRefund"),
    PAYMENT_REVERSAL("PaymentReversal"),
    TICKET_REPRINT("TicketReprint"),
    REPEAT_LAST_MESSAGE("RepeatLastMessage"),
    STATUS("Login"),
    ABORT_REQUEST("AbortRequest"),
    RECONCILIATION_WITH_CLOSURE("ReconciliationWithClosure"),
    INITIALISATION("Initialisation"),
    CARD_READ("CardRead"),
    STATUS_QUERY("StatusQuery");

    private final String name;

    RequestType(String name) {
        this.name = name;
    }

    public String toString() {
        return this.name;
    }

}
