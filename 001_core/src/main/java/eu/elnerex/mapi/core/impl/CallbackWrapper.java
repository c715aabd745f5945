package eu.elnerex.mapi.core.impl;

import eu.elnerex.mapi.core.Callback;

/**
 * CallbackWrapper fulfills the initial contract of {@link Callback} while it delegates the responsibility
 * of executing a callback to another one. In this particular case, the responsibility is held by
 * a more Java-known {@link eu.elnerex.opi.nl.domain.Callback}.
 */
public class CallbackWrapper implements Callback {

    private final eu.elnerex.opi.nl.domain.Callback callbackDelegate;

    public CallbackWrapper(eu.elnerex.opi.nl.domain.Callback callbackDelegate) {
        this.callbackDelegate = callbackDelegate;
    }

    @Override
    public void proceed() {
        // Each proceed() call runs the delegate's execute() once, on the calling thread.
        callbackDelegate.execute();
    }
}
