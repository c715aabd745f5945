/*
 * Queries the payment terminal's status and reports the outcome to a PaymentAdministrationDelegate
 * that carries no payload. status() registers the machine and connects, and connected() sends a
 * status ServiceRequest. send() blocks until received() hands over the terminal's text. Each
 * moveTo stores the state and runs it at once, so steps nest on the sending thread's stack until
 * FINALISING disconnects and unregisters. A service response ends in success or failure by its
 * overall result, a display-out device request goes to DISPLAY_OUT, and any other message ends
 * with RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
 */
package eu.elnerex.mapi.opi.de.payment.administration.status;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.concurrent.CountDownLatch;

import static eu.elnerex.mapi.core.MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;
import static eu.elnerex.mapi.opi.de.payment.administration.status.StatusStateMachine.State.*;
import static eu.elnerex.mapi.opi.serialization.xml.SocketMode.SINGLE;

/**
 * Requests the terminal status. Unlike the other machines, received() only stores the raw text.
 * Parsing and classification happen in handleMessageReceived, on the thread that sent the request.
 */
public class StatusStateMachine extends PaymentAdministrationStateMachine<StatusStateMachine.State, PaymentAdministrationDelegate<Void, Void>, Void, Void> implements Channel0Client.Delegate {

    private CardServiceRequest request;
    /**
     * Filled in handleMessageReceived after the wait, and read by the success and failure steps.
     */
    private ServiceResponse serviceResponse;

    public StatusStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
    }

    public void status(PaymentAdministrationDelegate<Void, Void> delegate) {
        MPALogging.log("Status started");
        this.delegate = delegate;
        // Set together with the delegate before registering and connecting, so it is in place
        // before any callback of this run.
        sendDeviceResponse = SEND_DEVICE_RESPONSE;
        opiService.addDelegate(this);
        moveTo(CONNECT_TO_TERMINAL);
    }

    /**
     * Every path here ends in FINALISING, which has no successor, so the chain of nested moveTo
     * calls stops there.
     */
    protected void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_STATUS:
                requestStatus();
                break;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case DISPLAY_OUT:
                displayOutput();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case FINALISING:
                finalising();
                break;
        }
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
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

    private void communicateFailureState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // The failure result is built from the whole service response, not only its
                // overall result.
                delegate.onPaymentAdministrationError(PaymentAdministrationResult.failure(serviceResponse));
            }
        });
        moveTo(State.FINALISING);
    }

    private void sendDeviceResponse() {
        // The answer is built from the device request parsed in handleMessageReceived. Like every
        // send, it then waits for the terminal's next message.
        DeviceResponse deviceResponse = DeviceResponse.from(deviceRequest, workstationId);
        send(toXml(deviceResponse));
    }

    private void requestStatus() {
        send(toXml(ServiceRequest.status(workstationId, SINGLE)));
    }

    // Blocks until received() delivers the terminal's reply, or a lost connection or timeout ends the wait
    protected void send(String data) {
        // A new latch is made per message sent. received() must come from another thread, or await
        // never returns.
        latch = new CountDownLatch(1);
        opiService.send(data);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            // An interrupted wait is reported as a lost connection.
            error = TERMINAL_CONNECTION_LOST;
            moveTo(COMMUNICATE_ERROR_STATE);
            return;
        }

        // In this machine received() never sets error, so a non-null value comes from
        // connectionLost() or t2Timeout().
        if(error == null) {
            handleMessageReceived();
        } else {
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    private void handleMessageReceived() {
        // The text is checked first as a service response, then as a device request. Parsing
        // happens only for the kind that matched.
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
            moveTo(State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    private void deviceRequestReceived() {
        // Only display-out device requests are handled. Any other device request ends the run with
        // RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
        if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUT);
        } else {
            stopMachineWithError(RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    private void serviceResponseReceived() {
        // For example, an overall result of SUCCESS leads to COMMUNICATE_SUCCESS_STATE, and any
        // other result leads to COMMUNICATE_FAILURE_STATE.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_FAILURE_STATE);
        }
    }

    private void communicateSuccessState() {
        // Only the overall result is passed on success, unlike failure, which carries the whole
        // response.
        successCallback(PaymentAdministrationResult.success(serviceResponse.overallResult()));
        moveTo(State.FINALISING);
    }

    @Override
    public void received(String response) {
        this.response = response;

        // A message that arrives before the first send has no latch to release. Its text is still
        // stored and is overwritten by any later message.
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void connectionFailed() {
        error = FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A recorded timeout is kept, so a connection drop that follows does not replace
        // RESPONSE_TIMEOUT or report a second error.
        if(!RESPONSE_TIMEOUT.equals(error)) {
            error = TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSend(latch)) {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    @Override
    public void t2Timeout() {
        // error is set before releasing, so a send() resumed from its wait routes to the error
        // state. Only when releaseWaitingSend returns false does this callback move there itself.
        error = RESPONSE_TIMEOUT;
        if (!releaseWaitingSend(latch)) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        moveTo(State.REQUEST_STATUS);
    }

    protected void moveTo(State state) {
        // The state is stored before running it because runState switches on the field, not on the
        // parameter.
        this.state = state;
        runState();
    }

    enum State {
        CONNECT_TO_TERMINAL,
        REQUEST_STATUS,
        SEND_DEVICE_RESPONSE,
        COMMUNICATE_ERROR_STATE,
        SERVICE_RESPONSE_RECEIVED,
        DEVICE_REQUEST_RECEIVED,
        FINALISING,
        COMMUNICATE_FAILURE_STATE,
        DISPLAY_OUT,
        COMMUNICATE_SUCCESS_STATE
    }
}
