/*
 * Receives the outcome of a card read: the read data on success, a MAPIError when communication
 * fails, or the terminal's non-success ResultState.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.TerminalOutputDelegate;

public interface CardReadDelegate extends TerminalOutputDelegate {
    void onSuccess(CardReadResult result);

    void onError(MAPIError error);

    void onFailure(ResultState resultState);
}
