/*
 * Fans each MAPIError out to every registered ErrorDelegate in registration order; a delegate
 * registered twice is called twice.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ErrorDelegateMulticaster allows for multiple {@link ErrorDelegate}s to be listening for errors.
 */
public class ErrorDelegateMulticaster implements ErrorDelegate {

    /**
     * Copy-on-write lets registerDelegate run while onError iterates: the loop works on a
     * snapshot, so a newly added delegate only hears later errors.
     */
    private final List<ErrorDelegate> delegates = new CopyOnWriteArrayList<>();

    public ErrorDelegateMulticaster(ErrorDelegate... errorDelegates) {
        if (errorDelegates != null && errorDelegates.length > 0) {
            delegates.addAll(Arrays.asList(errorDelegates));
        }
    }

    public void registerDelegate(ErrorDelegate errorDelegate) {
        delegates.add(errorDelegate);
    }

    @Override
    public void onError(MAPIError error) {
        for (ErrorDelegate delegate : delegates) {
            delegate.onError(error);
        }
    }
}
