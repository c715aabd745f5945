package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.opi.de.payment.administration.cardreader.CardReaderResult;

/**
 * Interface to receive the outcome of a card reader status request.
 */
public interface CardReaderStatusDelegate {
    /**
     * Informs about an error that occurred during a card reader status request.
     *
     * @param error the error from a card reader status request.
     */
    void onError(MAPIError error);

    /**
     * Is called with result and data from a successful card reader status request.
     *
     * @param cardReaderResult the response from a card reader status request.
     */
    void onSuccess(CardReaderResult cardReaderResult);

    /**
     * Is called with result and data from an unsuccessful card reader status request.
     *
     * @param cardReaderResult the response from a card reader status request.
     */
    void onFailure(CardReaderResult cardReaderResult);
}
