/*
 * Drives a reprint-last-ticket exchange with the terminal as a synchronous state machine.
 * reprintLastTicket registers this object with the OPI service and starts a connection, and
 * connected() sends the reprint request. Each send blocks on a latch until received(), a lost
 * connection or a timeout releases it. The reply is then parsed: a card service response leads to
 * receipt printing and finalising, while a device request is stored, answered and followed by
 * another wait. The inherited error, response, deviceRequest and latch fields are shared between
 * the blocking send and the terminal callbacks.
 */
package eu.elnerex.mapi.opi.de.payment.administration.ticket;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import eu.elnerex.mapi.opi.serialization.xml.SocketMode;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ReprintLastTicketStateMachine extends PaymentAdministrationStateMachine<ReprintLastTicketStateMachine.State,
        PaymentAdministrationDelegate<Void, Void>,
        Void,
        Void> implements Channel0Client.Delegate {

    /**
     * CARD_SERVICE_RESPONSE_RECEIVED ends the terminal dialogue; each device-request state loops
     * back through SEND_DEVICE_RESPONSE to another send.
     */
    enum State {
        CONNECT_TO_TERMINAL,
        REQUEST_REPRINT_LAST_TICKET,
        COMMUNICATE_ERROR_STATE,
        COMMUNICATE_SUCCESS_STATE,
        FINALISING,
        PRINT_RECEIPTS,
        DEVICE_REQUEST_RECEIVED,
        DISPLAY_OUT,
        PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED,
        PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED,
        CARD_SERVICE_RESPONSE_RECEIVED,
        SEND_DEVICE_RESPONSE
    }



    /**
     * Set when the terminal's reply is a card service response; finalising reads its overall
     * result whenever no error is recorded.
     */
    private CardServiceResponse cardServiceResponse;
    /**
     * Holds the lines of the latest non-empty printer request; a later request replaces the list
     * instead of appending to it. Starting empty lets printReceipts skip a receipt the terminal
     * never sent.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();

    /**
     * Runs the success, failure and receipt callbacks; the error callback goes through the
     * inherited callbackExecutor instead.
     */
    private CallbackExecutor executor = new CallbackExecutor();

    public ReprintLastTicketStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService);
        // Stores in the inherited field the state this machine uses for answering device requests.
        sendDeviceResponse = State.SEND_DEVICE_RESPONSE;
    }

    public void reprintLastTicket(PaymentAdministrationDelegate<Void, Void> delegate) {
        MPALogging.log("Reprint last ticket started");
        this.delegate = delegate;
        // Registration comes before connect so that connected(), received() and the failure
        // callbacks reach this machine; finalising removes it again.
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                // This only starts the connection; the next step comes from connected() or
                // connectionFailed().
                opiService.connect();
                break;
            case REQUEST_REPRINT_LAST_TICKET:
                requestReprintLastTicket();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                moveTo(State.FINALISING);
                break;
            case DEVICE_REQUEST_RECEIVED:
                handleDeviceRequest();
                break;
            case DISPLAY_OUT:
                displayOutput();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED:
                printerDeviceRequestMessageReceived();
                break;
            case FINALISING:
                finalising();
                break;
            case PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED:
                printerReceiptDeviceRequestMessageReceived();
                break;
            case CARD_SERVICE_RESPONSE_RECEIVED:
                printReceipts();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
        }
    }

    private void communicateErrorState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onError(error);
            }
        });
    }

    private void finalising() {
        // A recorded error takes precedence over any card service result.
        if (error != null) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        } else if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
            handleSuccess();
        } else {
            handleFailure();
        }
        // Runs after the chosen outcome state has already run, because moveTo executes states
        // synchronously.
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void sendDeviceResponse() {
        // Answers the stored device request; send then blocks again for the terminal's next
        // message.
        DeviceResponse deviceResponse = DeviceResponse.from(deviceRequest, workstationId);
        send(toXml(deviceResponse));
    }

    private void requestReprintLastTicket() {
        send(toXml(CardServiceRequest.reprintLastTicket(workstationId, SocketMode.SINGLE)));
    }

    private void handleFailure() {
        executor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onPaymentAdministrationError(PaymentAdministrationResult.failure(cardServiceResponse));
            }
        });
    }

    private void handleSuccess() {
        executor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(cardServiceResponse.overallResult()));
            }
        });
    }

    private void printReceipts() {
        // A receipt reaches the delegate only if a printer request filled it. The merchant receipt
        // is handed over first, then the customer receipt, and finalising follows in every case.
        if (!merchantReceipt.isEmpty()) {
            final PaymentReceipt paymentReceipt = new PaymentReceipt(merchantReceipt);
            executor.execute(new CallbackExecutor.Executable() {
                @Override
                public void execute() {
                    delegate.printMerchantReceiptAndSignature(paymentReceipt);
                }
            });
        }
        if (!customerReceipt.isEmpty()) {
            final PaymentReceipt paymentReceipt = new PaymentReceipt(customerReceipt);
            executor.execute(new CallbackExecutor.Executable() {
                @Override
                public void execute() {
                    delegate.printCustomerReceiptAndSignature(paymentReceipt);
                }
            });
        }
        moveTo(State.FINALISING);
    }

    private void printerReceiptDeviceRequestMessageReceived() {
        List<String> lines = deviceRequest.output().textLines();
        // Null or empty text keeps whatever an earlier request stored.
        if (lines != null && !lines.isEmpty()) {
            customerReceipt = lines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void printerDeviceRequestMessageReceived() {
        List<String> lines = deviceRequest.output().textLines();
        if (lines != null && !lines.isEmpty()) {
            merchantReceipt = lines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Blocks the calling thread until received(), a lost connection or a timeout counts the latch
     * down; a device request leads to another send and another wait.
     */
    protected void send(String data) {
        // A fresh latch for each send means received() releases only the wait of the current
        // exchange.
        latch = new CountDownLatch(1);
        opiService.send(data);

        //Wait until message response was received
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            // An interrupted wait is reported as a lost connection, and the reply is never parsed.
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(State.FINALISING);
            return;
        }

        // connectionLost and t2Timeout set error before releasing the latch, so a non-null error
        // here means the wake-up came from a failure rather than a message.
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(State.FINALISING);
        }
    }

    private void handleDeviceRequest() {
        // Checked in this order; a request matching none of the three output kinds aborts the
        // machine with an unknown-message error.
        if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    /**
     * Goes through FINALISING, which reports the error, disconnects and unregisters.
     */
    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(State.FINALISING);
    }

    private void handleMessageReceived() {
        // Only these two message kinds are expected; anything else ends the exchange with an
        // error.
        if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
            moveTo(State.CARD_SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    /* State Machine Related */

    @Override
    protected void moveTo(State state) {
        // The new state runs immediately on the calling thread, so states chain recursively until
        // one blocks in send or hands off a callback.
        this.state = state;
        runState();
    }

    @Override
    public void received(String response) {
        // Stores the raw message before counting down, so the woken send finds it in
        // handleMessageReceived.
        this.response = response;
        latch.countDown();
    }

    @Override
    public void connectionFailed() {
        // No send is waiting yet at this point, so the callback goes straight to finalising.
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.FINALISING);
    }

    @Override
    public void connectionLost() {
        // An existing RESPONSE_TIMEOUT is not overwritten by a disconnect that follows it. When
        // releaseWaitingSend returns false, this callback drives FINALISING itself.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSend(latch)) {
                moveTo(State.FINALISING);
            }
        }
    }

    @Override
    public void t2Timeout() {
        // Same release-or-finalise handling as connectionLost, but a timeout always replaces any
        // earlier error.
        error = MAPIError.RESPONSE_TIMEOUT;
        if (!releaseWaitingSend(latch)) {
            moveTo(State.FINALISING);
        }
    }

    @Override
    public void connected() {
        // Runs the reprint request on the thread that delivers this callback.
        moveTo(State.REQUEST_REPRINT_LAST_TICKET);
    }
}
