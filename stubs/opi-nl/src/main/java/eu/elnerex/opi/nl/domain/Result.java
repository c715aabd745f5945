// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

/**
 * The outcome of a flow, made from the terminal's closing response.
 */
public final class Result {

    private final String state;
    private final PaymentDetails paymentDetails;
    private final Result lastPaymentResult;
    private final Reconciliation reconciliation;

    public Result(String state, PaymentDetails paymentDetails, Result lastPaymentResult, Reconciliation reconciliation) {
        this.state = state;
        this.paymentDetails = paymentDetails;
        this.lastPaymentResult = lastPaymentResult;
        this.reconciliation = reconciliation;
    }

    /**
     * The response's OverallResult, e.g. "Success", "Failure" or "Aborted".
     */
    public String state() {
        return state;
    }

    /**
     * Null when the response carries no transaction details.
     */
    public PaymentDetails paymentDetails() {
        return paymentDetails;
    }

    /**
     * The original transaction that a RepeatLastMessage response reports, else null.
     */
    public Result lastPaymentResult() {
        return lastPaymentResult;
    }

    public Reconciliation reconciliation() {
        return reconciliation;
    }
}
