/*
 * Single callback through which MAPIError failures are reported to listeners.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;

public interface ErrorDelegate {
    void onError(MAPIError error);
}
