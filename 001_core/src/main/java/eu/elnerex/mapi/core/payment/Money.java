/*
 * Holds an amount together with its currency as one immutable value, with an accessor for each
 * part and a toString that prints both.
 */
package eu.elnerex.mapi.core.payment;

import net.jcip.annotations.Immutable;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * An amount of money in one currency.
 */
@Immutable
public final class Money {

    private final BigDecimal value;
    private final Currency currency;

    /**
     * Both arguments are stored as given, with no check, so a null amount or currency is kept as
     * it is.
     */
    public Money(BigDecimal value, Currency currency) {
        this.value = value;
        this.currency = currency;
    }

    public BigDecimal value() {
        return value;
    }

    public Currency currency() {
        return currency;
    }

    @Override
    public String toString() {
        return "Money{" +
                "value=" + value +
                ", currency=" + currency +
                '}';
    }
}
