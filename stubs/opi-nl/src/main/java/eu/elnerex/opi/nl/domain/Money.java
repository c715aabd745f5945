// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

import java.math.BigDecimal;

public final class Money {

    private final String currencyCode;
    private final BigDecimal value;

    public Money(String currencyCode, BigDecimal value) {
        this.currencyCode = currencyCode;
        this.value = value;
    }

    public String currencyCode() {
        return currencyCode;
    }

    public BigDecimal value() {
        return value;
    }
}
