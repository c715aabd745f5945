/*
 * Sends an abort request over an existing terminal connection and reports the outcome to a
 * payment-administration delegate. The constructor registers the machine with the OPI service, and
 * abort() runs START_ABORT, which sends the request and waits a bounded time for received() to
 * count down the latch. FINALIZING_ABORT picks success, failure or error from the stored error and
 * response, runs that callback state, then unregisters. Connection callbacks record an error and
 * either release the waiting send or report the error directly.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;
import eu.elnerex.mapi.opi.serialization.xml.SocketMode;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AbortStateMachine extends OpiOutputStateMachine<AbortStateMachine.State, PaymentAdministrationDelegate<Void, Void>> implements Channel0Client.Delegate {

    public enum State {
        START_ABORT,
        FINALIZING_ABORT,
        COMMUNICATE_ABORT_ERROR_STATE,
        COMMUNICATE_ABORT_SUCCESS_STATE,
        COMMUNICATE_ERROR_STATE
    }

    /**
     * Bounds the wait in START_ABORT: with 5, a terminal that stays silent for five seconds
     * triggers opiService.t2Timeout().
     */
    protected static final long T2_TIMEOUT_IN_SECONDS = 5;

    private State state;
    private CountDownLatch latch;
    private CardServiceRequest request;
    private MAPIError error;
    private CardServiceResponse response;

    public AbortStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
        // Registered at construction rather than in abort(), because this machine never opens a
        // connection and relies on one that already exists.
        opiService.addDelegate(this);
    }

    public void abort(final PaymentAdministrationDelegate<Void, Void> delegate) {
        MPALogging.log("Aborting");
        this.delegate = delegate;
        moveTo(State.START_ABORT);
    }

    @Override
    protected void runState() {
        switch (state) {
            case START_ABORT: {
                // The latch is created before sending so that a fast reply can already count it
                // down.
                latch = new CountDownLatch(1);
                request = CardServiceRequest.abort(workstationId, SocketMode.SINGLE);
                // There is no connect attempt here; without a connection the abort fails
                // immediately with FAILED_TO_CONNECT_TO_TERMINAL.
                if (opiService.isConnected()) {
                    opiService.send(toXml(request));
                    try {
                        // await returns false when the time runs out; the timeout is then reported
                        // to the service instead of being recorded here.
                        if (!latch.await(T2_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                            MPALogging.log("T2 timeout while waiting for terminal response");
                            opiService.t2Timeout();
                        }
                    } catch (InterruptedException e) {
                        error = MAPIError.TERMINAL_CONNECTION_LOST;
                    }
                } else {
                    error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
                }
                moveTo(State.FINALIZING_ABORT);
                break;
            }

            case FINALIZING_ABORT: {
                State next;
                if (error == null) {
                    // With no error recorded, the terminal's overall result chooses between the
                    // success and abort-failure callbacks.
                    if (ResultState.SUCCESS.equals(response.overallResult())) {
                        next = State.COMMUNICATE_ABORT_SUCCESS_STATE;
                    } else {
                        next = State.COMMUNICATE_ABORT_ERROR_STATE;
                    }
                } else {
                    next = State.COMMUNICATE_ERROR_STATE;
                }
                // The callback state runs before removeDelegate, because moveTo executes it
                // synchronously.
                moveTo(next);
                opiService.removeDelegate(this);
                break;
            }

            case COMMUNICATE_ERROR_STATE: {
                callbackExecutor.execute(new CallbackExecutor.Executable() {
                    @Override
                    public void execute() {
                        delegate.onError(error);
                    }
                });
                break;
            }

            case COMMUNICATE_ABORT_ERROR_STATE: {
                callbackExecutor.execute(new CallbackExecutor.Executable() {
                    @Override
                    public void execute() {
                        // The failure result carries only the overall result, not the whole
                        // response.
                        delegate.onPaymentAdministrationError(PaymentAdministrationResult.failure(response.overallResult()));
                    }
                });
                break;
            }

            case COMMUNICATE_ABORT_SUCCESS_STATE: {
                callbackExecutor.execute(new CallbackExecutor.Executable() {
                    @Override
                    public void execute() {
                        delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(response.overallResult()));
                    }
                });
                break;
            }
        }
    }

    @Override
    public void received(String data) {
        // Messages that don't parse as a card service response are ignored.
        CardServiceResponse response = fromXml(data, CardServiceResponse.class);
        if (response != null) {
            // Only a reply to this abort request releases the wait; responses with another request
            // id leave the latch untouched.
            if (request.requestId().equals(response.requestId())) {
                this.response = response;
                latch.countDown();
            }
        }
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        // Reports the error straight to the delegate without passing through FINALIZING_ABORT.
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A recorded RESPONSE_TIMEOUT is kept; otherwise the waiting send is released, or the
        // error is reported directly when releaseWaitingSend returns false.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSend(latch)) {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    @Override
    public void t2Timeout() {
        // Same release-or-report handling as connectionLost, but a timeout always replaces any
        // earlier error.
        error = MAPIError.RESPONSE_TIMEOUT;
        if (!releaseWaitingSend(latch)) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        // abort is never connecting to terminal
    }

    @Override
    protected void moveTo(State state) {
        // Runs the new state immediately on the calling thread, so START_ABORT's blocking wait
        // holds up abort() itself.
        this.state = state;
        runState();
    }
}
