/*
 * Callback for administration requests, typed separately for success results (T) and error results
 * (F).
 */
package eu.elnerex.mapi.core.payment;

public interface BasePaymentAdministrationDelegate<T, F> extends ErrorDelegate {
    void onPaymentAdministrationSuccess(PaymentAdministrationResult<T> result);
    void onPaymentAdministrationError(PaymentAdministrationResult<F> paymentAdministrationResult);
}
