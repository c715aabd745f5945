/*
 * Callback for printing journal receipt lines and storing electronic journal data.
 */
package eu.elnerex.mapi.opi.nl.payment;

import java.util.List;

public interface EJournalDelegate {

  void printJournalReceipt(List<String> journalLines);

  void storeEJournal(String journalData);

}
