// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

public final class PaymentCard {

    private final String cardCircuit;
    private final String pan;
    private final String expiryDate;

    public PaymentCard(String cardCircuit, String pan, String expiryDate) {
        this.cardCircuit = cardCircuit;
        this.pan = pan;
        this.expiryDate = expiryDate;
    }

    public String cardCircuit() {
        return cardCircuit;
    }

    public String pan() {
        return pan;
    }

    public String expiryDate() {
        return expiryDate;
    }
}
