/*
 * Asks the payment terminal for its card reader status and reports success, failure or error to a
 * CardReaderStatusDelegate. cardReaderStatus registers the machine with OpiService and connects,
 * and connected() sends the status request. The sending thread then waits in send() until
 * received() has classified the terminal's message. A service response ends the run through the
 * success or failure callback, while a device request is answered with a DeviceResponse, whose
 * send waits again for the next message. moveTo keeps no current state and runs the step for the
 * given value directly, so steps chain on one call stack until finalising disconnects and
 * unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.status;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.de.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.cardreader.CardReaderResult;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.concurrent.CountDownLatch;

import static eu.elnerex.mapi.core.MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;
import static eu.elnerex.mapi.opi.de.payment.administration.status.CardReaderStatusStateMachine.Status.*;
import static eu.elnerex.mapi.opi.serialization.xml.SocketMode.SINGLE;

public class CardReaderStatusStateMachine extends OpiStateMachine<CardReaderStatusStateMachine.Status> implements Channel0Client.Delegate {

    enum Status {
        CONNECT_TO_TERMINAL,
        REQUEST_CARD_READER_STATUS,
        COMMUNICATE_SUCCESS_STATE,
        COMMUNICATE_FAILURE_STATE,
        FINALISING,
        COMMUNICATE_ERROR_STATE,
        SEND_DEVICE_RESPONSE
    }

    /**
     * Replaced on every send(). received() counts it down once per message.
     */
    private CountDownLatch latch;
    private CardReaderStatusDelegate delegate;
    /**
     * Every delegate callback is handed to this executor instead of being called on the machine's
     * own thread.
     */
    private CallbackExecutor callbackExecutor = new CallbackExecutor();
    private String response;
    private ServiceResponse serviceResponse;
    /**
     * Kept from the last device request so sendDeviceResponse can build the matching answer.
     */
    private DeviceRequest deviceRequest;
    /**
     * Stays null until a failure. send() checks it after the wait to choose between the normal
     * path and the error path.
     */
    private MAPIError error;

    public CardReaderStatusStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
    }

    public void cardReaderStatus(CardReaderStatusDelegate delegate) {
        MPALogging.log("Card reader status started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(CONNECT_TO_TERMINAL);
    }

    /**
     * Unlike the other machines here, no state field is written; the value only selects the step
     * to run.
     */
    protected void moveTo(Status state) {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_CARD_READER_STATUS:
                requestCardReaderStatus();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                // falls through to finalising
            case FINALISING:
                finalising();
                break;
        }
    }

    /**
     * The answer is built from the stored device request, and send() then blocks until the
     * terminal's next message.
     */
    private void sendDeviceResponse() {
        send(toXml(DeviceResponse.from(deviceRequest, workstationId)));
    }

    /**
     * Reached when the service response's overall result is not SUCCESS. The whole response goes
     * into the failure result.
     */
    private void communicateFailureState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onFailure(CardReaderResult.failure(serviceResponse));
            }
        });
        moveTo(FINALISING);
    }

    private void communicateSuccessState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onSuccess(CardReaderResult.success(serviceResponse));
            }
        });
        moveTo(FINALISING);
    }

    /**
     * error holds whichever cause ended the run: connect failure, lost connection, timeout or
     * unknown message.
     */
    private void communicateErrorState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onError(error);
            }
        });
        moveTo(FINALISING);
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void requestCardReaderStatus() {
        send(toXml(ServiceRequest.cardReaderStatus(workstationId, SINGLE)));
    }

    // Blocks until received() delivers the terminal's reply, or a lost connection or timeout ends the wait
    private void send(String data) {
        // A new single-count latch is made per message sent. received() must arrive on another
        // thread, or this wait never ends.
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

        // A non-null error here was set by received(), connectionLost() or t2Timeout() before the
        // latch was released.
        if(error == null) {
            handleMessageReceived();
        } else {
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    private void handleMessageReceived() {
        // With error still null, received() parsed either a service response or a device request,
        // so the else branch is the device request case. For example, a device request from the
        // terminal leads to SEND_DEVICE_RESPONSE.
        if (isServiceResponse(response)) {
            if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
                moveTo(COMMUNICATE_SUCCESS_STATE);
            } else {
                moveTo(COMMUNICATE_FAILURE_STATE);
            }
        } else {
            moveTo(SEND_DEVICE_RESPONSE);
        }
    }

    @Override
    public void received(String response) {
        // The raw text is kept so handleMessageReceived can classify it again. serviceResponse and
        // deviceRequest keep their earlier values when a message of the other kind arrives.
        this.response = response;
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
        } else {
            error = RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        // The countdown comes after the parsed fields are written, so the waiting send() reads
        // them once await returns.
        latch.countDown();
    }

    @Override
    public void connectionFailed() {
        error = FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A recorded timeout wins over a later connection drop, so the error is not overwritten
        // and not reported twice.
        if(!RESPONSE_TIMEOUT.equals(error)) {
            error = TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSend(latch)) {
                moveTo(COMMUNICATE_ERROR_STATE);
            }
        }
    }

    @Override
    public void t2Timeout() {
        // error is set first so a send() released from its wait routes to the error state. If
        // releaseWaitingSend returns false, this callback moves there itself.
        error = RESPONSE_TIMEOUT;
        if (!releaseWaitingSend(latch)) {
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        moveTo(REQUEST_CARD_READER_STATUS);
    }
}
