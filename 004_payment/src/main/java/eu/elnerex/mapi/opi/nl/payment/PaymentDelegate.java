/*
 * Client callback interface for a sale, refund or void: base payment results, terminal display,
 * printing and e-journal, plus three requests that each carry a Callback.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.payment.BasePaymentDelegate;
import eu.elnerex.mapi.opi.PrinterOutputDelegate;
import eu.elnerex.mapi.opi.TerminalOutputDelegate;

public interface PaymentDelegate extends BasePaymentDelegate, TerminalOutputDelegate, PrinterOutputDelegate, EJournalDelegate {

    void askCustomerIdentification(Callback callback);

    void askCustomerSignature(Callback callback);

    void askMerchantSignature(Callback callback);

}
