package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.core.payment.BasePaymentAdministrationDelegate;

/**
 * Delegate receiving payment administration callbacks together with terminal and printer output.
 */
public interface PaymentAdministrationDelegate<T, F> extends BasePaymentAdministrationDelegate<T, F>, TerminalOutputDelegate, PrinterOutputDelegate {
}
