package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.core.payment.PaymentReceipt;

/**
 * Callback methods for printing receipts.
 */
public interface PrinterOutputDelegate {

    /**
     * The library received receipt content after instructing the terminal to perform a card based payment. This is the
     * merchant receipt content.
     * 
     * @param receipt contaning the merchant receipt information.
     */
    public void printMerchantReceiptAndSignature(final PaymentReceipt receipt);

    /**
     * The library received receipt content after instructing the terminal to perform a card based payment. This is the
     * customer receipt content.
     * 
     * @param receipt contaning the customer receipt information.
     */
    public void printCustomerReceiptAndSignature(final PaymentReceipt receipt);
}
