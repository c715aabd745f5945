/*
 * Joins the administration delegate and e-journal callbacks into one type, adding no methods.
 */
package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.EJournalDelegate;

public interface OpiNlPaymentAdministrationDelegate<T,F> extends PaymentAdministrationDelegate<T,F>, EJournalDelegate {
}
