// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.state_machine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractStateMachine implements StateMachine {

    private final List<OnStateMachineStoppedListener> stoppedListeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    public void onStateMachineStoppedListener(OnStateMachineStoppedListener listener) {
        stoppedListeners.add(listener);
    }

    protected boolean isStopped() {
        return stopped.get();
    }

    /**
     * Tells every stopped listener, once, that the flow has ended.
     */
    protected void stop() {
        if (stopped.compareAndSet(false, true)) {
            for (OnStateMachineStoppedListener listener : stoppedListeners) {
                listener.onStateMachineStopped();
            }
        }
    }
}
