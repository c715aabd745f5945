/*
 * Receives a PaymentResult on success or on error, plus MAPIError failures.
 */
package eu.elnerex.mapi.core.payment;

public interface BasePaymentDelegate extends ErrorDelegate {
    void onPaymentSuccess(PaymentResult result);
    void onPaymentError(PaymentResult result);
}
