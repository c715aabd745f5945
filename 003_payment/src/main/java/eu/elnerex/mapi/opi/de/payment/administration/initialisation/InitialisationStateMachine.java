/*
 * Runs a terminal initialisation exchange as a state machine: initialize registers this object
 * with the OPI service and enters the connect state, and the connected callback then sends an
 * initialisation service request. Every state change goes through moveTo, which runs the new state
 * at once, so a whole exchange unfolds as nested calls on the thread blocked in send. Device
 * requests from the terminal are answered with device responses, and printer lines are collected
 * into merchant and customer receipts along the way. The final service response triggers receipt
 * callbacks, then a success or failure callback, then disconnect, while connection failures,
 * timeouts and unknown replies lead to an error callback and the same teardown.
 */
package eu.elnerex.mapi.opi.de.payment.administration.initialisation;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import eu.elnerex.mapi.opi.serialization.xml.SocketMode;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class InitialisationStateMachine extends PaymentAdministrationStateMachine<InitialisationStateMachine.State, PaymentAdministrationDelegate<Void, Void>, Void, Void> implements Channel0Client.Delegate {

    /**
     * Assigned only in handleMessageReceived; the success and failure states read it, and they are
     * entered only from serviceResponseReceived after it is set.
     */
    private ServiceResponse serviceResponse;

    /**
     * Merchant lines are appended across device requests, so a receipt spread over several
     * printer-out requests arrives as one list; the customer list is instead replaced by the
     * latest non-empty block.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();

    public InitialisationStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
        // Stores in the inherited field which state value stands for sending a device response.
        this.sendDeviceResponse = State.SEND_DEVICE_RESPONSE;
    }

    public void initialize(PaymentAdministrationDelegate<Void, Void> delegate) {
        MPALogging.log("Initialisation started");
        // The delegate is stored before registration and the first moveTo, so any outcome reported
        // from here on has a delegate to reach.
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        // Handlers that call moveTo re-enter this switch before returning, so the call stack
        // mirrors the path taken. Example: REQUEST_INITIALISATION sends and gets a device request,
        // then DEVICE_REQUEST_RECEIVED, PRINTER_OUT and SEND_DEVICE_RESPONSE run, whose reply is
        // the service response, then SERVICE_RESPONSE_RECEIVED, COMMUNICATE_SUCCESS and FINALIZING
        // run, all inside the first send call.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_INITIALISATION:
                requestInitialisation();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case PRINTER_OUT:
                printerOut();
                break;
            case PRINTER_RECEIPT_OUT:
                printerReceiptOut();
                break;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                break;
            case COMMUNICATE_SUCCESS:
                communicateSuccess();
                break;
            case COMMUNICATE_FAILURE:
                communicateFailure();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateMPAErrorState();
                break;
            case FINALIZING:
                finalizing();
                break;
        }
    }

    private void finalizing() {
        // Closes the connection and undoes the registration made in initialize, ending the
        // exchange on both the result and error paths.
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void communicateSuccess() {
        // Does not move on by itself; serviceResponseReceived enters FINALIZING once this returns.
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse.overallResult()));
            }
        });
    }

    private void communicateFailure() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // Unlike success, which reports only the overall result, failure hands the
                // delegate the whole service response.
                delegate.onPaymentAdministrationError(PaymentAdministrationResult.failure(serviceResponse));
            }
        });
    }

    private void communicateMPAErrorState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onError(error);
            }
        });
        // Unlike the result states, the error path finalizes itself, because every place that
        // enters it returns right after the move.
        moveTo(State.FINALIZING);
    }

    private void serviceResponseReceived() {
        // Receipts are only offered when lines were collected, and both are handed to the callback
        // executor before the result state is entered.
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = new PaymentReceipt(merchantReceipt);
            callbackExecutor.execute(new CallbackExecutor.Executable() {
                @Override
                public void execute() {
                    delegate.printMerchantReceiptAndSignature(paymentReceipt);
                }
            });
        }
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = new PaymentReceipt(customerReceipt);
            callbackExecutor.execute(new CallbackExecutor.Executable() {
                @Override
                public void execute() {
                    delegate.printCustomerReceiptAndSignature(paymentReceipt);
                }
            });
        }

        // Any overall result other than SUCCESS, including null, takes the failure path.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS);
        } else {
            moveTo(State.COMMUNICATE_FAILURE);
        }

        // Runs after the success or failure state returns, since neither of those moves on.
        moveTo(State.FINALIZING);
    }

    private void deviceRequestReceived() {
        // Display output is left to the inherited displayOutput; a request of none of these kinds
        // enters no state, so no device response is sent and the nested chain unwinds from here.
        if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINTER_RECEIPT_OUT);
        }
    }

    private void sendDeviceResponse() {
        // Built from the request just parsed, so it answers that request; send then waits for the
        // terminal's next message one level deeper.
        DeviceResponse deviceResponse = DeviceResponse.from(deviceRequest, workstationId);
        send(toXml(deviceResponse));
    }

    private void requestInitialisation() {
        // The reply to this request drives every later state through send.
        ServiceRequest serviceRequest = ServiceRequest.initialisation(workstationId, SocketMode.SINGLE);
        send(toXml(serviceRequest));
    }

    private void printerOut() {
        List<String> lines = deviceRequest.output().textLines();
        // Null or empty output leaves the receipt as it was, yet the device response is still
        // sent.
        if (lines != null && !lines.isEmpty()) {
            merchantReceipt.addAll(lines);
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        List<String> lines = deviceRequest.output().textLines();
        if (lines != null && !lines.isEmpty()) {
            customerReceipt = lines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Blocks the calling thread until received, a lost connection or a timeout counts the latch
     * down, then dispatches the reply or reports the error.
     * That reply may lead to another send, so each request and reply pair nests one call level
     * deeper.
     */
    protected void send(String data) {
        // The latch must exist before sending, so a fast reply cannot be missed
        latch = new CountDownLatch(1);
        opiService.send(data);
        try {
            // The wait has no time limit of its own; an interruption is reported as a lost
            // connection and returns so no reply is parsed.
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
            return;
        }
        // Replies, losses and timeouts all leave through the same latch, so error is what tells a
        // real reply apart.
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    private void handleMessageReceived() {
        // The reply type picks the next state: a service response ends the exchange, a device
        // request continues it, anything else is an error.
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
            moveTo(State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void received(String response) {
        // response is written before countDown, so the thread returning from await in send sees
        // this reply.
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
        // A timeout already recorded is kept, so a disconnect following it does not overwrite the
        // reason; when releaseWaitingSend reports false, the error state is entered from this
        // callback's thread instead.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSend(latch)) {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    @Override
    public void t2Timeout() {
        // Set before the latch may be released, so the woken send takes its error branch rather
        // than parsing a reply.
        error = MAPIError.RESPONSE_TIMEOUT;
        if (!releaseWaitingSend(latch)) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        // The initialisation request is sent only once the connection is established.
        moveTo(State.REQUEST_INITIALISATION);
    }

    @Override
    protected void moveTo(State state) {
        // Runs the new state synchronously; the caller's remaining code runs only after the whole
        // chain below returns.
        this.state = state;
        runState();
    }

    /**
     * runState handles every constant listed here, and SEND_DEVICE_RESPONSE is also given to the
     * base class in the constructor.
     */
    enum State {
        CONNECT_TO_TERMINAL,
        COMMUNICATE_ERROR_STATE,
        REQUEST_INITIALISATION,
        DEVICE_REQUEST_RECEIVED,
        DISPLAY_OUTPUT,
        PRINTER_OUT,
        PRINTER_RECEIPT_OUT,
        SERVICE_RESPONSE_RECEIVED,
        COMMUNICATE_SUCCESS,
        COMMUNICATE_FAILURE,
        SEND_DEVICE_RESPONSE,
        FINALIZING
    }
}
