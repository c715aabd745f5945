/*
 * Terminal readiness states, each keyed by lowercase text. from returns UNKNOWN for null or for
 * any text that matches no constant.
 */
package eu.elnerex.mapi.opi.de.payment.administration.cardreader;

public enum TerminalState {

    READY("ready"),
    LOCKED("locked"),
    UNKNOWN("unknown");

    private String name;

    TerminalState(String name) {
        this.name = name;
    }

    public static TerminalState from(String name) {
        TerminalState[] values = TerminalState.values();

        for (TerminalState state : values) {
            if (state.name.equals(name)) {
                return state;
            }
        }

        return UNKNOWN;
    }

    /**
     * Returns the key text, matching what from accepts.
     */
    @Override
    public String toString() {
        return name;
    }
}
