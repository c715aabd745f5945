/*
 * Runs one card read against the payment terminal as a chain of states. readCard() registers this
 * object with OpiService and enters CONNECT_TO_TERMINAL; connected() leads to sending a card read
 * request, and send() blocks until received(), a lost connection or a T2 timeout releases the
 * latch. Device requests from the terminal have their text lines shown to the delegate and are
 * answered with a DeviceResponse, which waits again, until the matching card service response
 * arrives. The outcome reaches the delegate through callbackExecutor, and FINALISING unregisters
 * this object.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.serialization.xml.SocketMode;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.concurrent.CountDownLatch;

public class CardReadStateMachine extends OpiOutputStateMachine<CardReadStateMachine.State, CardReadDelegate> implements Channel0Client.Delegate {
    private CardServiceResponse cardServiceResponse;
    /**
     * Kept so received() can skip card service responses that carry another request ID.
     */
    private CardServiceRequest request;


    public enum State {
        CONNECT_TO_TERMINAL,
        REQUEST_CARD_READ,
        COMMUNICATE_ERROR_STATE,
        CARD_SERVICE_RESPONSE_RECEIVED,
        DEVICE_REQUEST_RECEIVED,
        SEND_DEVICE_RESPONSE,
        FINALISING
    }

    public CardReadStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
    }

    public void readCard(CardReadDelegate delegate) {
        MPALogging.log("Card Read started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + state);

        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_CARD_READ:
                requestCardRead();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case CARD_SERVICE_RESPONSE_RECEIVED:
                cardServiceResponseReceived();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case FINALISING:
                finalising();
        }
    }

    /**
     * Text is passed on only when the terminal sent at least one line; the reply is sent either
     * way, and its send() waits for the next message.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.output() != null && !deviceRequest.output().textLines().isEmpty()) {
            callbackExecutor.execute(new CallbackExecutor.Executable() {
                @Override
                public void execute() {
                    delegate.showTerminalOutput(deviceRequest.output().textLines());
                }
            });
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    /**
     * The connection is closed only after an error; a successful read leaves it open, while the
     * delegate registration is dropped in both cases.
     */
    private void finalising() {
        if (error != null) {
            opiService.disconnect();
        }
        opiService.removeDelegate(this);
    }

    /**
     * Only the card circuit and expiry date are copied into the result; any overall result other
     * than SUCCESS goes to onFailure instead.
     */
    private void cardServiceResponseReceived() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {

                if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
                    delegate.onSuccess(CardReadResult.newBuilder()
                            .cardCircuit(cardServiceResponse.cardCircuit())
                            .expiryDate(cardServiceResponse.expiryDate())
                            .build());
                } else {
                    delegate.onFailure(cardServiceResponse.overallResult());
                }
            }
        });
        moveTo(State.FINALISING);
    }

    private void sendDeviceResponse() {
        send(toXml(DeviceResponse.from(deviceRequest, workstationId)));
    }

    private void requestCardRead() {
        // Stored in request so received() can match the reply's RequestID; SocketMode.SINGLE sets
        // the tunnel callback flag to "true", and chip is requested.
        request = CardServiceRequest.cardRead(workstationId, true, SocketMode.SINGLE);
        send(toXml(request));
    }

    /**
     * Blocks the calling thread until received() or a lost connection or timeout counts the latch
     * down, or the wait is interrupted.
     */
    private void send(String data) {
        // The latch is replaced before sending, so a reply that arrives while opiService.send()
        // still runs counts down this new latch.
        latch = new CountDownLatch(1);
        opiService.send(data);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            // An interrupted wait is reported as a lost connection, and the received message, if
            // any, is not handled.
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
            return;
        }
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    private void handleMessageReceived() {
        // Calls the device request handler directly, so state does not pass through
        // DEVICE_REQUEST_RECEIVED.
        if (isDeviceRequest(response)) {
            deviceRequestReceived();
        } else if (isCardServiceResponse(response)) {
            moveTo(State.CARD_SERVICE_RESPONSE_RECEIVED);
        }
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

    @Override
    protected void moveTo(State state) {
        // Runs the new state at once on the calling thread, so each transition returns only after
        // all later states have run.
        this.state = state;
        runState();
    }

    /**
     * Parses before counting down, so the waiting send() sees the parsed message or the error. A
     * card service response to another request on this connection, such as an abort's, is passed
     * over: the read ends with its own response.
     */
    public void received(String response) {
        if (isCardServiceResponse(response)) {
            CardServiceResponse received = fromXml(response, CardServiceResponse.class);
            if (!received.requestId().equals(request.requestId())) {
                return;
            }
            cardServiceResponse = received;
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
        } else {
            // An unrecognised message still counts the latch down; send() then sees error and
            // moves to COMMUNICATE_ERROR_STATE.
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }

        this.response = response;
        latch.countDown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // Once a T2 timeout has set RESPONSE_TIMEOUT, a following disconnect is ignored, so the
        // delegate gets the timeout rather than TERMINAL_CONNECTION_LOST.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            // With no send() waiting to be released, the error is reported from here instead.
            if (!releaseWaitingSend(latch)) {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        if (!releaseWaitingSend(latch)) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        moveTo(State.REQUEST_CARD_READ);
    }
}
