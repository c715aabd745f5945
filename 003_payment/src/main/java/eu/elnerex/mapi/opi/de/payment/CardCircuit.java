/*
 * Maps the card scheme names used in terminal messages to enum constants and back. from() compares
 * the text case-insensitively with each constant's stored name and falls back to UNKNOWN, and
 * toString() returns that stored name rather than the constant name.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Root;

@Root(name = "CardCircuit")
public enum CardCircuit {

    GERMAN_DEBIT_ELV("GermanDebitELV"),
    GERMAN_DEBIT_OLV("GermanDebitOLV"),
    GERMAN_DEBIT_POZ("GermanDebitPOZ"),
    GERMAN_DEBIT_EC_CASH("GermanDebitEcCash"),
    NATIONAL_DEBIT("NationalDebit"),

    GIRO_CARD_ELV("girocardELV"),
    GIRO_CARD_OLV("girocardOLV"),
    GIRO_CARD("girocard"),
    GELDKARTE("Geldkarte"),
    EURO_CARD("EuroCard"),
    MASTER_CARD("MasterCard"),
    AMEX("Amex"),
    VISA("VISA"),
    VPAY("VPAY"),
    DINERS("Diners"),
    JCB("JCB"),
    CUP("CUP"),
    MAESTRO("Maestro"),
    PAYBACK("Payback"),
    COMFORT_CARD("ComfortCard"),
    YAPTIAL("Yapital"),
    CASH("Cash"),
    UNKNOWN("Unknown");

    private String name;

    CardCircuit(String name) {
        this.name = name;
    }

    /**
     * For example "visa" and "VISA" both give VISA, while null or any unlisted name gives UNKNOWN.
     */
    public static CardCircuit from(String value) {
        if (value != null) {
            for (CardCircuit circuit : values()) {
                if (value.equalsIgnoreCase(circuit.name))
                    return circuit;
            }

        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return name;
    }
}
