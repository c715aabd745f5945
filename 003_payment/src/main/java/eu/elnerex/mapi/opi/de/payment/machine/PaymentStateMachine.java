/*
 * Runs one card payment, reversal or refund against a payment terminal as a chain of states, where
 * moveTo sets the state and at once runs its handler on the same thread. send() transmits XML
 * through opiService and blocks on a latch until received() hands back a related message, and then
 * handleMessageReceived picks the next state. The terminal's device requests are answered one by
 * one, and receipt lines are kept from its printer output until the card service response arrives.
 * Signature, printing and result callbacks reach the PaymentDelegate through callbackExecutor, and
 * signature callbacks resume the chain from the delegate's side. The error field is shared with
 * the connection callbacks: once it is set, send() stops transmitting and the chain moves to an
 * error or finalising state.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;
import eu.elnerex.mapi.opi.de.payment.PaymentDelegate;
import eu.elnerex.mapi.opi.serialization.xml.SocketMode;
import eu.elnerex.mapi.opi.terminal.client.Channel0Client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registered with opiService as its delegate from construction until one of the three communicate
 * states removes it. Since moveTo recurses, a whole exchange can run as one deep call stack that
 * blocks in send().
 */
public class PaymentStateMachine extends OpiOutputStateMachine<PaymentStateMachine.State, PaymentDelegate> implements Channel0Client.Delegate {

    /**
     * Upper bound, in seconds, that send() waits for each related reply before it reports a T2
     * timeout to opiService.
     */
    static final long T2_TIMEOUT_IN_SECONDS = 130L;
    private Payment payment;
    /**
     * Starts empty and is replaced by the text lines of a non-empty printer-out device request. An
     * empty list means no merchant receipt is printed.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private CardServiceResponse cardServiceResponse;
    private List<String> customerReceipt = new ArrayList<>();
    /**
     * Set only by the drawCustomerSignature callback. It stays null when the terminal does not ask
     * for a signature, and askForCustomerSignature checks for that.
     */
    private byte[] customerSignature;
    /**
     * Kept so that replies can be matched by requestId: a card service response counts only when
     * its id equals this request's id.
     */
    private CardServiceRequest request;
    /**
     * Set to true only by directlyStartPayment, and handed to sale requests only.
     */
    private boolean usePreSelectedCard;

    public PaymentStateMachine(Serializer serializer, OpiService opiService) {
        super(serializer, opiService, State.SEND_DEVICE_RESPONSE);
        // Without this registration, received, connected and the connection callbacks would not
        // reach this machine.
        opiService.addDelegate(this);
    }

    /**
     * Skips CONNECT_TO_TERMINAL and sends the card service request straight away, marking it to
     * use a preselected card. It blocks the caller while the exchange runs.
     */
    public void directlyStartPayment(Payment payment, PaymentDelegate delegate) {
        MPALogging.log("Payment started directly: " + payment.toString());
        this.usePreSelectedCard = true;
        this.payment = payment;
        this.delegate = delegate;
        moveTo(State.REQUEST_PAYMENT);
    }

    /**
     * Begins by connecting. The exchange goes on from connected(), or ends in the error state
     * through connectionFailed().
     */
    public void startPayment(Payment payment, PaymentDelegate delegate) {
        MPALogging.log("Payment started: " + payment.toString());
        this.payment = payment;
        this.delegate = delegate;
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL: {
                connectToTerminal();
                break;
            }
            case REQUEST_PAYMENT: {
                requestPayment();
                break;
            }
            case DEVICE_REQUEST_RECEIVED: {
                deviceRequestReceived();
                break;
            }
            case DISPLAY_OUT: {
                displayOutput();
                break;
            }
            case SEND_DEVICE_RESPONSE: {
                sendDeviceResponse();
                break;
            }
            case PRINTER_OUT: {
                printerOut();
                break;
            }
            case CARD_SERVICE_RESPONSE_RECEIVED: {
                cardServiceResponseReceived();
                break;
            }
            case DRAW_CUSTOMER_SIGNATURE: {
                drawCustomerSignature();
                break;
            }
            case ASK_FOR_CUSTOMER_SIGNATURE: {
                askForCustomerSignature();
                break;
            }
            case PRINT_RECEIPTS: {
                printerReceipts();
                break;
            }
            case PRINT_CUSTOMER_RECEIPT : {
                printCustomerReceipts();
                break;
            }
            case PRINT_MERCHANT_RECEIPT: {
                printMerchantReceipt();
                break;
            }
            case PRINTER_RECEIPT_OUT: {
                printerReceiptOut();
                break;
            }
            case FINALISING_PAYMENT: {
                finalizingPayment();
                break;
            }
            case DISCONNECT_FROM_TERMINAL: {
                // Only closes the connection. finalizingPayment moves on to the result state
                // itself once this returns.
                opiService.disconnect();
                break;
            }
            case COMMUNICATE_PAYMENT_SUCCESS_STATE: {
                communicatePaymentSuccessState();
                break;
            }
            case COMMUNICATE_PAYMENT_ERROR_STATE : {
                communicatePaymentErrorState();
                break;
            }
            case COMMUNICATE_ERROR_STATE: {
                communicateErrorState();
                break;
            }
            // Reaching this means a State constant was added without a handler here.
            default: {
                throw new UnsupportedOperationException("Unsupported state: " + state);
            }
        }
    }

    /**
     * Disconnects before the delegate is told the outcome, so the terminal is already released
     * when the result callback runs. A missing response or any overall result other than SUCCESS
     * is reported as a payment error.
     */
    private void finalizingPayment() {
        moveTo(State.DISCONNECT_FROM_TERMINAL);
        if (cardServiceResponse != null && ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_PAYMENT_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_PAYMENT_ERROR_STATE);
        }
    }

    /**
     * Reports the error field, which holds the reason set by whichever path failed, for example
     * FAILED_TO_CONNECT_TO_TERMINAL or RESPONSE_TIMEOUT.
     */
    private void communicateErrorState() {
        opiService.disconnect();
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onError(error);
            }
        });
        opiService.removeDelegate(this);
    }

    private void communicatePaymentErrorState() {
        // With no card service response there is nothing to build a PaymentResult from, so the
        // delegate gets no callback but the machine still deregisters.
        if (cardServiceResponse != null) {
            callbackExecutor.execute(new CallbackExecutor.Executable() {
                @Override
                public void execute() {
                    delegate.onPaymentError(PaymentResult.failure(cardServiceResponse));
                }
            });
        }
        opiService.removeDelegate(this);
    }

    private void communicatePaymentSuccessState() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.onPaymentSuccess(PaymentResult.success(cardServiceResponse));
            }
        });
        opiService.removeDelegate(this);
    }

    private void printMerchantReceipt() {
        // Built before it is posted, so it holds the signature as it is now. The customer receipt
        // below is instead built inside the callback and reads the fields when the callback runs.
        final PaymentReceipt paymentReceipt = new PaymentReceipt(merchantReceipt, customerSignature);
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.printMerchantReceiptAndSignature(paymentReceipt);
            }
        });
    }

    private void printCustomerReceipts() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.printCustomerReceiptAndSignature(new PaymentReceipt(customerReceipt, customerSignature));
            }
        });
    }

    /**
     * Each print state only posts a callback and returns, so with both receipts present the order
     * is merchant, then customer, then the signature question. For example, 12 merchant lines and
     * 0 customer lines post only the merchant print.
     */
    private void printerReceipts() {
        if (merchantReceipt != null && !merchantReceipt.isEmpty()) {
            moveTo(State.PRINT_MERCHANT_RECEIPT);
        }
        if (customerReceipt != null && !customerReceipt.isEmpty()) {
            moveTo(State.PRINT_CUSTOMER_RECEIPT);
        }
        moveTo(State.ASK_FOR_CUSTOMER_SIGNATURE);
    }

    private void askForCustomerSignature() {
        // A delegate confirmation is needed only when the terminal asked for a signature and one
        // was drawn. Otherwise the chain finalises at once.
        if ("Signature".equals(cardServiceResponse.cardHolderAuthentication()) && customerSignature != null) {
            callbackExecutor.execute(new CallbackExecutor.Executable() {
                @Override
                public void execute() {
                    delegate.askCustomerSignature(new PaymentDelegate.SignatureAsked() {
                        @Override
                        public void signatureAsked() {
                            // The chain goes on from here on whatever thread the delegate calls
                            // back on.
                            moveTo(State.FINALISING_PAYMENT);
                        }
                    });
                }
            });
        } else {
            moveTo(State.FINALISING_PAYMENT);
        }

    }

    private void drawCustomerSignature() {
        callbackExecutor.execute(new CallbackExecutor.Executable() {
            @Override
            public void execute() {
                delegate.drawCustomerSignature(new CustomerSignatureCallback() {
                    @Override
                    public void signature(byte[] signature) {
                        // Stored before the state change so the receipts printed next can include
                        // the signature.
                        customerSignature = signature;
                        moveTo(State.PRINT_RECEIPTS);
                    }
                });
            }
        });
    }

    /**
     * The exact text "Signature" sends the flow through signature capture. Any other method, or
     * null, goes straight to printing.
     */
    private void cardServiceResponseReceived() {
        if ("Signature".equals(cardServiceResponse.cardHolderAuthentication())) {
            moveTo(State.DRAW_CUSTOMER_SIGNATURE);
        } else {
            moveTo(State.PRINT_RECEIPTS);
        }
    }

    private void printerOut() {
        // An empty or missing output leaves the earlier merchant lines in place. The device
        // request is acknowledged either way.
        if (deviceRequest.output() != null && !deviceRequest.output().textLines().isEmpty()) {
            merchantReceipt = deviceRequest.output().textLines();
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        if (deviceRequest.output() != null && !deviceRequest.output().textLines().isEmpty()) {
            customerReceipt = deviceRequest.output().textLines();
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Acknowledges the current device request, then blocks in send() for the terminal's next
     * message. This loop runs until a matching card service response arrives.
     */
    private void sendDeviceResponse() {
        send(toXml(DeviceResponse.from(deviceRequest, workstationId)));
    }

    /**
     * SALE builds a sale, VOID builds a reversal, and every other type falls through to a refund.
     * All three use single socket mode.
     */
    private void requestPayment() {
        if (payment.type().equals(Payment.Type.SALE)) {
            request = CardServiceRequest.sale(payment, workstationId, usePreSelectedCard, SocketMode.SINGLE);
        } else if (payment.type().equals(Payment.Type.VOID)) {
            request = CardServiceRequest.reversal(payment, workstationId, SocketMode.SINGLE);
        } else {
            request = CardServiceRequest.refund(payment, workstationId, SocketMode.SINGLE);
        }

        send(toXml(request));
    }

    private void deviceRequestReceived() {
        if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINTER_RECEIPT_OUT);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Blocks the calling thread for up to T2_TIMEOUT_IN_SECONDS. A new latch for each call means a
     * countDown from an earlier exchange cannot release this wait. If an error is already set,
     * nothing is sent and the chain goes to finalising.
     */
    protected void send(String data) {
        if (error == null) {
            latch = new CountDownLatch(1);
            opiService.send(data);
            try {
                // A false return means no related message came in time. The timeout is passed on
                // to opiService, and the error field is checked again below.
                if (!latch.await(T2_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                    MPALogging.log("T2 timeout while waiting for terminal response");
                    opiService.t2Timeout();
                }
            } catch (InterruptedException e) {
                // An interrupted wait is treated as a lost connection, and the pending reply is
                // dropped.
                MPALogging.log("Unable to await on CountDownLatch " + e);
                error = MAPIError.TERMINAL_CONNECTION_LOST;
                moveTo(State.COMMUNICATE_ERROR_STATE);
                return;
            }
            // A connection callback may have set error while this thread waited, so it is checked
            // again before the stored response is used.
            if (error == null) {
                handleMessageReceived();
            } else {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        } else {
            moveTo(State.FINALISING_PAYMENT);
        }
    }

    @Override
    protected void moveTo(State state) {
        this.state = state;
        runState();
    }

    @Override
    public void received(String response) {
        // Only a related message is kept, so another request's response cannot replace it before
        // the waiting send() reads it.
        if (paymentRelatedResponse(response)) {
            this.response = response;
            latch.countDown();
        }
    }

    /**
     * Device requests always count, since they carry no request id. Card service responses count
     * only when their id matches the current request, and every other message is ignored so that
     * the waiting send() keeps waiting.
     */
    private boolean paymentRelatedResponse(String response) {
        if (isDeviceRequest(response)) {
            return true;
        }
        if (isCardServiceResponse(response)) {
            CardServiceResponse received = fromXml(response, CardServiceResponse.class);
            if (received.requestId().equals(request.requestId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the response field that received() stored and parses it into the matching model before
     * moving to its state. Any other message kind is rejected with an exception.
     */
    private void handleMessageReceived() {
        if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
            // If the ids differ, no state change is made and the chain stops here without a
            // callback.
            if (response != null && cardServiceResponse.requestId().equals(request.requestId())) {
                moveTo(State.CARD_SERVICE_RESPONSE_RECEIVED);
            }
        } else {
            throw new UnsupportedOperationException("Unable to process response: " + response);
        }
    }

    public enum State {
        REQUEST_PAYMENT,
        DEVICE_REQUEST_RECEIVED,
        DISPLAY_OUT,
        SEND_DEVICE_RESPONSE,
        PRINTER_RECEIPT_OUT,
        PRINTER_OUT,
        CARD_SERVICE_RESPONSE_RECEIVED,
        PRINT_RECEIPTS,
        PRINT_MERCHANT_RECEIPT,
        FINALISING_PAYMENT,
        DISCONNECT_FROM_TERMINAL,
        COMMUNICATE_PAYMENT_SUCCESS_STATE,
        DRAW_CUSTOMER_SIGNATURE,
        PRINT_CUSTOMER_RECEIPT,
        COMMUNICATE_ERROR_STATE,
        CONNECT_TO_TERMINAL, COMMUNICATE_PAYMENT_ERROR_STATE, ASK_FOR_CUSTOMER_SIGNATURE
    }

    @Override
    public void connectionFailed() {
        this.error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * A RESPONSE_TIMEOUT error is kept, because the timeout is the reason reported. If
     * releaseWaitingSend returns false, the error state is entered here. Otherwise it is not
     * entered here, and a send() that wakes with error set moves there itself.
     */
    public void connectionLost() {
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            this.error = MAPIError.TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSend(latch)) {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    /**
     * Only records the reason; the next check of error in send() acts on it.
     */
    public void t2Timeout() {
        this.error = MAPIError.RESPONSE_TIMEOUT;
    }

    /**
     * Resumes a payment started with startPayment by sending its request. This blocks the thread
     * that delivered the callback.
     */
    public void connected() {
        moveTo(State.REQUEST_PAYMENT);
    }
}
