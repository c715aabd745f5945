/*
 * Runs one request that asks the payment terminal to repeat its last payment and reports the
 * outcome to a PaymentAdministrationDelegate. repeatLastPayment registers the machine with
 * OpiService and starts the connect step, and connected() then sends the request. The thread that
 * sends blocks in send() until received(), connectionLost() or t2Timeout() releases it. Each
 * moveTo stores the state and runs it at once, so one step calls the next on the same stack until
 * FINALISING disconnects and unregisters. The parsed CardServiceResponse and the error field are
 * shared between the terminal callbacks and the waiting thread, and send() picks the success,
 * failure or error path from them.
 */
package eu.elnerex.mapi.opi.de.payment.administration.repeat;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.concurrent.CountDownLatch;

import static eu.elnerex.mapi.core.MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;
import static eu.elnerex.mapi.opi.serialization.xml.SocketMode.SINGLE;

public class RepeatLastPaymentStateMachine extends PaymentAdministrationStateMachine<RepeatLastPaymentStateMachine.State, PaymentAdministrationDelegate<PaymentResult, Void>, PaymentResult, Void> implements Channel0Client.Delegate {

    /**
     * Set by received() when the reply is a card service response, and read after the wait to
     * choose and build the outcome. It keeps its earlier value when a message of another kind
     * arrives.
     */
    private CardServiceResponse cardServiceResponse;

    public RepeatLastPaymentStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
    }

    /**
     * The delegate is stored and the machine registered before the connect step runs, so callbacks
     * from opiService find both in place.
     */
    public void repeatLastPayment(PaymentAdministrationDelegate<PaymentResult, Void> delegate) {
        MPALogging.log("Repeat last payment started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    /**
     * Cases lead on to FINALISING, which has no successor, so the nested moveTo calls unwind
     * there.
     */
    protected void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_REPEAT_LAST_PAYMENT:
                requestRepeatLastPayment();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                break;
            case FINALISING:
                finalising();
                break;
        }
    }
    /**
     * Reached when the reply's own overall result is not SUCCESS. The failure is built from that
     * result.
     */
    private void communicateFailureState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onPaymentAdministrationError(PaymentAdministrationResult.failure(cardServiceResponse.overallResult()));
            }
        });
        moveTo(State.FINALISING);
    }

    private void communicateErrorState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onError(error);
            }
        });
        moveTo(State.FINALISING);
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void requestRepeatLastPayment() {
        send(toXml(CardServiceRequest.repeatLastPayment(workstationId, SINGLE)));
    }

    /**
     * The reply itself reported SUCCESS, so the repeat worked. The result inside originalHeader
     * tells whether the repeated payment had succeeded, and both cases go out through
     * successCallback.
     */
    private void communicateSuccessState() {
        PaymentResult result;

        if (ResultState.SUCCESS.equals(ResultState.from(cardServiceResponse
                .originalHeader()
                .overallResult()))) {
            result = PaymentResult.previousPaymentSuccess(cardServiceResponse);
        } else {
            result = PaymentResult.previousPaymentFailure(cardServiceResponse);
        }

        successCallback(PaymentAdministrationResult.success(result));
        moveTo(State.FINALISING);
    }

    // Blocks until received() delivers the terminal's reply, or a lost connection or timeout ends the wait
    private void send(String data) {
        // A new latch is made for each request, and one countDown in received() ends the wait.
        // received() must run on a thread other than this one, or await never returns.
        latch = new CountDownLatch(1);
        opiService.send(data);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            // An interrupted wait is reported as a lost connection.
            error = TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
            return;
        }

        // After a card service response, error is still null. An unknown message, a lost
        // connection or a timeout sets error before the wait ends.
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    private void handleMessageReceived() {
        if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_FAILURE_STATE);
        }
    }

    protected void moveTo(State state) {
        this.state = state;
        runState();
    }

    @Override
    public void received(String response) {
        this.response = response;
        if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
        } else {
            error = RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        // The countdown comes after the fields are written, so send() sees them once await
        // returns.
        latch.countDown();
    }

    @Override
    public void connectionFailed() {
        error = FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A timeout that is already recorded is kept. A connection drop that follows it neither
        // overwrites RESPONSE_TIMEOUT nor starts a second error path.
        if (!RESPONSE_TIMEOUT.equals(error)) {
            error = TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSend(latch)) {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    @Override
    public void t2Timeout() {
        // error is set before releasing, so a send() that resumes from its wait sees it and goes
        // to COMMUNICATE_ERROR_STATE. Only when releaseWaitingSend returns false does this
        // callback move there itself.
        error = RESPONSE_TIMEOUT;
        if (!releaseWaitingSend(latch)) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        moveTo(State.REQUEST_REPEAT_LAST_PAYMENT);
    }

    public enum State {
        CONNECT_TO_TERMINAL,
        REQUEST_REPEAT_LAST_PAYMENT,
        COMMUNICATE_SUCCESS_STATE,
        COMMUNICATE_FAILURE_STATE,
        FINALISING,
        COMMUNICATE_ERROR_STATE
    }
}
