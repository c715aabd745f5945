/*
 * Card-reading states, each keyed by lowercase text. from compares the text with each constant in
 * turn and returns UNKNOWN for any string that matches none, including null.
 */
package eu.elnerex.mapi.opi.de.payment.administration.cardreader;

public enum CardReadingState {

    INSERTED("inserted"),
    INCOMPLETE("incomplete"),
    REMOVED("removed"),
    UNKNOWN("unknown");

    private String name;

    CardReadingState(String name) {
        this.name = name;
    }

    public static CardReadingState from(String name) {
        CardReadingState[] values = CardReadingState.values();

        for (CardReadingState state : values) {
            if (state.name.equals(name)) {
                return state;
            }
        }

        return UNKNOWN;
    }

    /**
     * Returns the key text, so from(state.toString()) gives back the same constant.
     */
    @Override
    public String toString() {
        return name;
    }
}
