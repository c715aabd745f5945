// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.state_machine;

public interface OnStateMachineStoppedListener {

    /**
     * Called once, when the flow has ended.
     */
    void onStateMachineStopped();
}
