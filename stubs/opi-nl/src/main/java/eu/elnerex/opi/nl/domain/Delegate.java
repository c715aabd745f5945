// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

import java.util.List;

/**
 * The app's side of a flow: what the terminal shows, prints and asks, and the flow's result.
 */
public interface Delegate {

    void showOnCashierDisplay(String line);

    void printMerchantReceipt(List<String> lines);

    void printCustomerReceipt(List<String> lines, boolean signatureRequired);

    void printJournalReceipt(List<String> lines);

    void storeEJournal(String eJournal);

    void askCustomerIdentification(Callback callback);

    void askCustomerSignature(Callback callback);

    void askMerchantSignature(Callback callback);

    void onResult(Result result);
}
