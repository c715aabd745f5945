/*
 * Converts an API Money to OPI domain Money using the currency's ISO code and the same value.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.opi.nl.domain.Money;

public class OpiDomainConverter {

  public Money asOpiMoney(eu.elnerex.mapi.core.payment.Money mApiMoney) {
    return new Money(mApiMoney.currency().getCurrencyCode(), mApiMoney.value());
  }

}
