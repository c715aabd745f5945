/*
 * Drives a reconciliation with closure against the payment terminal: reconciliate registers with
 * the OPI service and connects, and once connected a reconciliation-with-closure service request
 * is sent in single socket mode. send blocks on a latch until the terminal answers, and because
 * moveTo runs each state immediately, replies are handled and answered as nested calls on that
 * thread. Printer device requests are answered while their lines are kept as merchant or customer
 * receipts. The final service response passes those receipts to the delegate, reports success or
 * failure and disconnects, while failures, timeouts and unrecognised replies report an error and
 * disconnect as well.
 */
package eu.elnerex.mapi.opi.de.payment.administration.reconciliation;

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

public class ReconciliationWithClosureStateMachine
        extends PaymentAdministrationStateMachine<ReconciliationWithClosureStateMachine.State, PaymentAdministrationDelegate<Void, Void>, Void, Void> implements Channel0Client.Delegate {

    /**
     * Assigned when the terminal's final reply is parsed; both result states, reached only through
     * serviceResponseReceived, read it.
     */
    private ServiceResponse serviceResponse;

    /**
     * Both lists start empty and are replaced, not appended to, by later printer output, so each
     * holds only the most recent non-empty block.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();

    public ReconciliationWithClosureStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
        // Gives the inherited field this machine's own device-response state.
        sendDeviceResponse = State.SEND_DEVICE_RESPONSE;
    }

    public void reconciliate(PaymentAdministrationDelegate<Void, Void> delegate) {
        MPALogging.log("Reconciliation started");
        // Set first because every outcome, including early connection errors, is reported through
        // the delegate.
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        // Each handler may call moveTo, which re-enters this switch. For example a printer-out
        // device request passes DEVICE_REQUEST_RECEIVED, PRINTER_OUT and SEND_DEVICE_RESPONSE, and
        // if the next reply is the service response it passes SERVICE_RESPONSE_RECEIVED, a result
        // state and FINALISING, all within one send.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_RECONCILIATION:
                requestReconciliation();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case PRINTER_OUT:
                printerOut();
                break;
            case PRINTER_RECEIPT_OUT:
                printerReceiptOut();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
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
            case FINALISING:
                finalising();
                break;
        }
    }

    private void serviceResponseReceived() {
        // Each receipt is handed to the callback executor only when it has lines, and both before
        // the result state is entered.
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

        // A null or non-SUCCESS overall result goes down the failure path.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS);
        } else {
            moveTo(State.COMMUNICATE_FAILURE);
        }

        // Reached once the result state returns, as neither result state moves on by itself.
        moveTo(State.FINALISING);
    }

    private void printerOut() {
        List<String> lines = deviceRequest.output().textLines();
        if (lines != null && !lines.isEmpty()) {
            // A later printer-out request with text replaces the earlier merchant lines; one
            // without text keeps them, and a device response is sent either way.
            merchantReceipt = lines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        List<String> lines = deviceRequest.output().textLines();
        if (lines != null && !lines.isEmpty()) {
            // Same rule for the customer receipt.
            customerReceipt = lines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void requestReconciliation() {
        // Sent with the same workstation id that device responses carry.
        ServiceRequest serviceRequest = ServiceRequest.reconciliationWithClosure(workstationId, SocketMode.SINGLE);
        send(toXml(serviceRequest));
    }

    private void finalising() {
        // Disconnects and removes the registration made in reconciliate, closing the exchange on
        // both result and error paths.
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void communicateSuccess() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse.overallResult()));
            }
        });
    }

    private void communicateErrorState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onError(error);
            }
        });
        // The only handler that moves on by itself, since each place raising an error returns
        // right after moving here.
        moveTo(State.FINALISING);
    }

    private void communicateFailure() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                // Failure passes the complete service response, while success passes only its
                // overall result.
                delegate.onPaymentAdministrationError(PaymentAdministrationResult.failure(serviceResponse));
            }
        });
    }

    private void sendDeviceResponse() {
        // Answers the device request just parsed, then waits in send for the terminal's next
        // message.
        DeviceResponse deviceResponse = DeviceResponse.from(deviceRequest, workstationId);
        send(toXml(deviceResponse));
    }

    private void deviceRequestReceived() {
        // A request of none of these kinds leaves the state at DEVICE_REQUEST_RECEIVED and sends
        // nothing back.
        if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINTER_RECEIPT_OUT);
        }
    }

    protected void send(String data) {
        // A fresh latch for each message, created before sending so a quick reply still finds a
        // latch to count down.
        latch = new CountDownLatch(1);
        opiService.send(data);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            // An interrupted wait is reported as a lost connection and returns without parsing.
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
            return;
        }
        // A null error means the latch was released by a received reply rather than a loss or
        // timeout.
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    private void handleMessageReceived() {
        // A service response ends the exchange, a device request continues it, and any other reply
        // is reported as an unknown message.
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
        // Set before countDown, so the await in send observes this value.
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
        // A recorded timeout takes precedence over a following disconnect and is not overwritten.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSend(latch)) {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    @Override
    public void t2Timeout() {
        // Recorded before the latch may be released, so send reads RESPONSE_TIMEOUT and takes its
        // error branch.
        error = MAPIError.RESPONSE_TIMEOUT;
        if (!releaseWaitingSend(latch)) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        // The reconciliation request is sent only once the terminal is connected.
        moveTo(State.REQUEST_RECONCILIATION);
    }

    @Override
    protected void moveTo(State state) {
        // No queue: the new state runs before moveTo returns.
        this.state = state;
        runState();
    }

    /**
     * runState handles every constant listed here; FINALISING ends an exchange.
     */
    enum State {
        CONNECT_TO_TERMINAL,
        REQUEST_RECONCILIATION,
        SERVICE_RESPONSE_RECEIVED,
        COMMUNICATE_ERROR_STATE,
        SEND_DEVICE_RESPONSE,
        DEVICE_REQUEST_RECEIVED,
        DISPLAY_OUTPUT,
        PRINTER_OUT,
        PRINTER_RECEIPT_OUT,
        COMMUNICATE_FAILURE,
        COMMUNICATE_SUCCESS,
        FINALISING
    }
}
