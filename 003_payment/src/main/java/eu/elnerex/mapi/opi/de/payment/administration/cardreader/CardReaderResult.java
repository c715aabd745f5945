/*
 * Result that carries a card reader's status, built from a ServiceResponse by one of two
 * factories. Both set the overall state, the card-reading state and the terminal state. failure
 * also copies the error text and code. Unrecognised card-reading or terminal text becomes UNKNOWN
 * rather than failing.
 */
package eu.elnerex.mapi.opi.de.payment.administration.cardreader;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;

public class CardReaderResult extends Result {

    private CardReadingState cardReadingState;
    private TerminalState terminalState;

    public static CardReaderResult success(ServiceResponse response) {
        CardReaderResult res = new CardReaderResult();
        // overallResult is turned into text first and then parsed by ResultState.from.
        res.state = ResultState.from(response.overallResult().toString());
        res.cardReadingState = CardReadingState.from(response.cardReadingState());
        res.terminalState = TerminalState.from(response.terminalState());

        return res;
    }

    public static CardReaderResult failure(ServiceResponse response) {
        CardReaderResult res = new CardReaderResult();
        res.state = ResultState.from(response.overallResult().toString());
        res.cardReadingState = CardReadingState.from(response.cardReadingState());
        // The error fields are set only here, so a result from success keeps whatever error values
        // Result starts with.
        res.errorText = response.elmeErrorText();
        res.errorCode = response.elmeErrorCode();
        res.terminalState = TerminalState.from(response.terminalState());

        return res;
    }

    public CardReadingState cardReadingState() {
        return cardReadingState;
    }

    public TerminalState terminalState() {
        return terminalState;
    }

    @Override
    public String toString() {
        return "CardReaderResult{" +
                "cardReadingState=" + cardReadingState +
                ", terminalState=" + terminalState +
                "} " + super.toString();
    }
}
