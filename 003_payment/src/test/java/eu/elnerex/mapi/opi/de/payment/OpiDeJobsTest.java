package eu.elnerex.mapi.opi.de.payment;

import static eu.elnerex.mapi.core.payment.Payment.Type.REFUND;
import static eu.elnerex.mapi.core.payment.Payment.Type.SALE;
import static eu.elnerex.mapi.core.payment.Payment.Type.VOID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationService;
import eu.elnerex.mapi.opi.de.payment.administration.cardreader.CardReaderResult;
import eu.elnerex.mapi.opi.de.payment.administration.cardreader.CardReadingState;
import eu.elnerex.mapi.opi.de.payment.administration.cardreader.TerminalState;
import eu.elnerex.mapi.opi.serialization.xml.SocketMode;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Currency;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import stub.terminal.PaymentTerminal;

/**
 * The OPI-DE jobs and their error paths, through the real services against the terminal stand-in
 * started on a free port.
 */
public class OpiDeJobsTest {

    /**
     * Caps each test at a minute so a flow left waiting on a socket fails the test instead of
     * hanging the build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private final PaymentService payments = new PaymentService();
    private final PaymentAdministrationService administration = new PaymentAdministrationService();
    private PaymentTerminal standIn;
    private ExternalTerminal terminal;

    private void start(long cardWaitMillis) throws Exception {
        standIn = new PaymentTerminal(0, 0, cardWaitMillis);
        terminal = at(standIn.start());
    }

    private static ExternalTerminal at(int port) {
        return ExternalTerminal.newBuilder().ipAddress("127.0.0.1").port(port).build();
    }

    /**
     * A null stan builds a new transaction; VOID payments pass the STAN of the sale they reverse.
     */
    private static Payment payment(Payment.Type type, String amount, String stan) {
        return Payment.newBuilder().type(type).transactionId(stan)
                .amount(new Money(new BigDecimal(amount), Currency.getInstance("EUR"))).build();
    }

    /** Runs a payment to its end; returns the recorder once the payment's flow is over. */
    private Recorder<Void> pay(Payment payment, String outcome) throws Exception {
        Recorder<Void> app = new Recorder<>();
        payments.payment(terminal, payment, app);
        // await only sees the named callback while the flow's thread may still be running, so
        // awaitFlowsEnded follows before the recorder is returned.
        app.await(outcome);
        awaitFlowsEnded();
        return app;
    }

    /** PaymentService keeps static flags: every flow's thread must be over before the next step. */
    private static void awaitFlowsEnded() throws InterruptedException {
        // Scans all live threads; those whose names start with the "[Thread: " prefix are taken as
        // flow threads, and each gets up to 15 s to finish before the test fails.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("[Thread: ")) {
                thread.join(15000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        try {
            awaitFlowsEnded();
        } finally {
            // standIn stays null in tests that use ScriptedTerminal or no terminal at all.
            if (standIn != null) {
                standIn.close();
            }
        }
    }

    @Test
    public void saleWithSignature() throws Exception {
        start(50);
        Payment sale = payment(SALE, "60.00", null);
        Recorder<Void> app = pay(sale, "paymentSuccess");

        // The full order of callbacks for a sale that needs a signature: the app draws it, gets
        // both receipts, is asked about the signature, then gets success.
        assertEquals(List.of("display", "draw", "merchant", "customer", "ask", "paymentSuccess"), app.names());
        // await returns the first callback of a name, so this is the first display, with the
        // amount line and then the card prompt.
        assertEquals(List.of("Sale EUR 60.00", "Present card"), app.await("display"));
        PaymentResult result = app.await("paymentSuccess");
        assertEquals(ResultState.SUCCESS, result.resultState());
        assertEquals(new BigDecimal("60.00"), result.amount().value());
        // The result carries the request id generated by the Payment builder, tying it to this
        // sale.
        assertEquals(sale.id(), result.requestId());
        assertEquals("VISA", result.card().cardCircuit());
        assertEquals("************0119", result.card().pan());
        for (String copy : List.of("merchant", "customer")) {
            PaymentReceipt receipt = app.await(copy);
            // Both receipt copies carry the bytes that Recorder handed to drawCustomerSignature.
            assertArrayEquals(Recorder.SIGNATURE, receipt.customerSignature());
            assertTrue(receipt.lines().contains("STAN: " + result.paymentSTAN()));
            assertTrue(receipt.lines().contains("Amount: EUR 60.00"));
        }
    }

    @Test
    public void refund() throws Exception {
        start(50);
        Recorder<Void> app = pay(payment(REFUND, "20.00", null), "paymentSuccess");

        // A refund asks for no signature, so no draw or ask callbacks appear.
        assertEquals(List.of("display", "merchant", "customer", "paymentSuccess"), app.names());
        PaymentResult result = app.await("paymentSuccess");
        assertEquals(new BigDecimal("20.00"), result.amount().value());
        assertTrue(app.<PaymentReceipt>await("customer").lines().contains("REFUND"));
    }

    @Test
    public void voidOfTheSaleAndOfAnUnknownStan() throws Exception {
        start(50);
        // The sale's STAN is the transaction id that the VOID must quote.
        String stan = pay(payment(SALE, "15.00", null), "paymentSuccess").<PaymentResult>await("paymentSuccess").paymentSTAN();

        PaymentResult reversal = pay(payment(VOID, "15.00", stan), "paymentSuccess").await("paymentSuccess");
        assertEquals(ResultState.SUCCESS, reversal.resultState());
        PaymentResult unknown = pay(payment(VOID, "15.00", "999999"), "paymentError").await("paymentError");
        assertEquals(ResultState.FAILURE, unknown.resultState());
    }

    @Test
    public void paymentAfterCardReadUsesTheCardRead() throws Exception {
        start(50);
        Recorder<Void> reader = new Recorder<>();
        Recorder<Void> app = new Recorder<>();
        // The payment is started from inside the card read's onSuccess, while the card read flow
        // is still live, as an app would continue.
        reader.afterCardRead = card -> payments.paymentAfterCardRead(terminal, payment(SALE, "10.00", null), app);
        payments.cardRead(terminal, reader);

        CardReadResult card = reader.await("cardRead");
        PaymentResult result = app.await("paymentSuccess");
        // The stand-in presents its test cards in turn: the same card means no second card was read.
        assertEquals(card.cardCircuit(), result.card().cardCircuit());
        assertEquals(card.expiryDate(), result.card().expiryDate());
    }

    @Test
    public void saleAfterACardReadThatSucceeded() throws Exception {
        start(50);
        Recorder<Void> reader = new Recorder<>();
        payments.cardRead(terminal, reader);
        reader.await("cardRead");
        awaitFlowsEnded();
        // The card read keeps its connection open; a second on, its reader waits on that socket.
        Thread.sleep(1000);

        // Passing shows that a plain sale still completes while the earlier card read's connection
        // may still be open.
        Recorder<Void> app = pay(payment(SALE, "9.00", null), "paymentSuccess");
        assertEquals(ResultState.SUCCESS, app.<PaymentResult>await("paymentSuccess").resultState());
    }

    @Test
    public void abortWhileThePaymentWaitsForItsCard() throws Exception {
        // A 60 s card wait keeps the first sale waiting for its card while the test acts.
        start(60000);
        Recorder<Void> app = new Recorder<>();
        payments.payment(terminal, payment(SALE, "10.00", null), app);
        app.await("display");

        Recorder<Void> second = new Recorder<>();
        // Started while the first flow waits, so it is refused at once with FLOW_ALREADY_HAPPENING
        // through onError.
        payments.payment(terminal, payment(SALE, "5.00", null), second);
        assertEquals(MAPIError.FLOW_ALREADY_HAPPENING, second.await("error"));

        Recorder<Void> abort = new Recorder<>();
        payments.abort(terminal, abort);
        // Two outcomes are expected: the abort's own adminSuccess, and the aborted sale ending in
        // paymentError with ABORTED.
        assertEquals(ResultState.SUCCESS, abort.<PaymentAdministrationResult<Void>>await("adminSuccess").resultState());
        assertEquals(ResultState.ABORTED, app.<PaymentResult>await("paymentError").resultState());
    }

    @Test
    public void abortWhileTheCardReadWaitsForItsCard() throws Exception {
        start(60000);
        Recorder<Void> reader = new Recorder<>();
        payments.cardRead(terminal, reader);
        reader.await("display");

        Recorder<Void> abort = new Recorder<>();
        payments.abort(terminal, abort);
        assertEquals(ResultState.SUCCESS, abort.<PaymentAdministrationResult<Void>>await("adminSuccess").resultState());
        assertEquals(ResultState.ABORTED, reader.await("cardReadFailure"));
        // An aborted card read reports only cardReadFailure with ABORTED, never cardRead.
        assertFalse(reader.names().contains("cardRead"));
    }

    @Test
    public void repeatLastPaymentResult() throws Exception {
        start(50);
        Payment sale = payment(SALE, "12.00", null);
        PaymentResult paid = pay(sale, "paymentSuccess").await("paymentSuccess");

        Recorder<PaymentResult> app = new Recorder<>();
        administration.repeatLastPaymentResult(terminal, app);
        // The repeated result comes wrapped in a PaymentAdministrationResult, which is why this
        // Recorder is typed with PaymentResult.
        PaymentResult repeated = app.<PaymentAdministrationResult<PaymentResult>>await("adminSuccess").result();
        assertEquals(ResultState.SUCCESS, repeated.resultState());
        assertEquals(sale.id(), repeated.requestId());
        assertEquals(paid.paymentSTAN(), repeated.paymentSTAN());
        assertEquals(paid.amount().value(), repeated.amount().value());
        assertEquals(paid.card().pan(), repeated.card().pan());
        // Separately checks that the request for this command carries the given workstation id as
        // its WorkStationID attribute.
        assertTrue(new XmlSerializer().serialize(CardServiceRequest.repeatLastPayment("POS-7", SocketMode.SINGLE))
                .contains("WorkStationID=\"POS-7\""));
    }

    @Test
    public void reprintLastTicket() throws Exception {
        start(50);
        Recorder<Void> sale = pay(payment(SALE, "8.00", null), "paymentSuccess");

        Recorder<Void> app = new Recorder<>();
        administration.reprintLastTicket(terminal, app);
        app.await("adminSuccess");
        for (String copy : List.of("merchant", "customer")) {
            List<String> again = app.<PaymentReceipt>await(copy).lines();
            // A reprint is the earlier receipt with a DUPLICATE line put first, for each copy.
            assertEquals("DUPLICATE", again.get(0));
            assertEquals(sale.<PaymentReceipt>await(copy).lines(), again.subList(1, again.size()));
        }
        assertTrue(new XmlSerializer().serialize(CardServiceRequest.reprintLastTicket("POS-7", SocketMode.SINGLE))
                .contains("WorkStationID=\"POS-7\""));
    }

    @Test
    public void status() throws Exception {
        start(50);
        Recorder<Void> app = new Recorder<>();
        administration.status(terminal, app);
        assertEquals(ResultState.SUCCESS, app.<PaymentAdministrationResult<Void>>await("adminSuccess").resultState());
    }

    @Test
    public void reconciliationCountsTheSales() throws Exception {
        start(50);
        pay(payment(SALE, "10.00", null), "paymentSuccess");
        pay(payment(SALE, "5.50", null), "paymentSuccess");

        Recorder<Void> app = new Recorder<>();
        administration.reconciliationWithClosure(terminal, app);
        app.await("adminSuccess");
        List<String> totals = app.<PaymentReceipt>await("merchant").lines();
        // Totals cover both sales since start: 10.00 plus 5.50 gives 15.50 over two approved
        // transactions.
        assertTrue(totals.toString(), totals.containsAll(List.of("Approved transactions: 2", "Total: EUR 15.50")));
    }

    @Test
    public void initialisation() throws Exception {
        start(50);
        Recorder<Void> app = new Recorder<>();
        administration.initialisation(terminal, app);
        app.await("adminSuccess");
        // Initialisation prints only a merchant receipt, with no customer copy.
        assertEquals(List.of("display", "merchant", "adminSuccess"), app.names());
        assertTrue(app.<PaymentReceipt>await("merchant").lines().contains("Initialisation done"));
    }

    @Test
    public void initialisationAndReconciliationPrintTheCustomerCopyAsTheCustomerReceipt() throws Exception {
        // Both request types are scripted the same way, so one loop checks that a printer output
        // sent during either is delivered as the customer receipt.
        for (String type : List.of("Initialisation", "ReconciliationWithClosure")) {
            try (ScriptedTerminal scripted = new ScriptedTerminal()) {
                Recorder<Void> app = new Recorder<>();
                if (type.equals("Initialisation")) {
                    administration.initialisation(scripted.terminal(), app);
                } else {
                    administration.reconciliationWithClosure(scripted.terminal(), app);
                }
                // The output request must reuse the RequestID of the POS's request; the POS's
                // reply to it is read and discarded before the final response.
                String id = ScriptedTerminal.requestId(scripted.read());
                scripted.send("<DeviceRequest" + ScriptedTerminal.NAMESPACE + " RequestType=\"Output\" RequestID=\"" + id
                        + "\"><Output OutDeviceTarget=\"PrinterReceipt\"><TextLine>CUSTOMER COPY</TextLine></Output></DeviceRequest>");
                scripted.read();
                scripted.send("<ServiceResponse" + ScriptedTerminal.NAMESPACE + " RequestType=\"" + type + "\" RequestID=\"" + id
                        + "\" OverallResult=\"Success\"/>");
                app.await("adminSuccess");
                // Only the customer callback and success are recorded, because the script sends no
                // display and no merchant receipt.
                assertEquals(type, List.of("customer", "adminSuccess"), app.names());
                assertEquals(List.of("CUSTOMER COPY"), app.<PaymentReceipt>await("customer").lines());
            }
        }
    }

    @Test
    public void cardReaderStatus() throws Exception {
        start(50);
        Recorder<Void> app = new Recorder<>();
        administration.cardReaderStatus(terminal, app);
        CardReaderResult result = app.await("readerStatus");
        assertEquals(ResultState.SUCCESS, result.resultState());
        assertEquals(TerminalState.READY, result.terminalState());
        assertEquals(CardReadingState.REMOVED, result.cardReadingState());
    }

    @Test
    public void declinedAmountCarriesTheTerminalsError() throws Exception {
        start(50);
        PaymentResult result = pay(payment(SALE, "1500.00", null), "paymentError").await("paymentError");
        assertEquals(ResultState.FAILURE, result.resultState());
        assertEquals("05", result.errorCode());
        assertEquals("Declined: amount over 1000.00", result.errorText());
    }

    @Test
    public void nothingListening() throws Exception {
        // Binding port 0 and closing it at once yields a port that is very likely free, so the
        // connect is refused.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        terminal = at(port);
        Recorder<Void> app = pay(payment(SALE, "10.00", null), "error");
        assertEquals(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, app.await("error"));
    }

    @Test
    public void abortThatTheTerminalLeavesUnansweredIsReportedOnce() throws Exception {
        try (ScriptedTerminal scripted = new ScriptedTerminal()) {
            Recorder<Void> app = new Recorder<>();
            payments.payment(scripted.terminal(), payment(SALE, "10.00", null), app);
            // The sale's RequestID is kept so the sale can be answered later, after the abort has
            // timed out.
            String sale = ScriptedTerminal.requestId(scripted.read());
            Recorder<Void> abort = new Recorder<>();
            payments.abort(scripted.terminal(), abort);
            // The abort request is read and left unanswered, so the abort ends in
            // RESPONSE_TIMEOUT.
            scripted.read();

            assertEquals(MAPIError.RESPONSE_TIMEOUT, abort.await("error"));
            // The late Aborted answer to the sale must not reach the abort's recorder a second
            // time.
            scripted.send("<CardServiceResponse" + ScriptedTerminal.NAMESPACE + " RequestType=\"CardPayment\" RequestID=\"" + sale
                    + "\" OverallResult=\"Aborted\"/>");
            awaitFlowsEnded();
            assertEquals(List.of("error"), abort.names());
        }
    }

    @Test
    public void droppedConnectionEndsThePaymentAndItsAbortWithOneErrorEach() throws Exception {
        try (ScriptedTerminal scripted = new ScriptedTerminal()) {
            Recorder<Void> app = new Recorder<>();
            payments.payment(scripted.terminal(), payment(SALE, "10.00", null), app);
            scripted.read();
            scripted.reset();
            // The reset reaches the POS first, so the abort's write is the one that fails.
            Thread.sleep(300);
            Recorder<Void> abort = new Recorder<>();
            payments.abort(scripted.terminal(), abort);

            // Each recorder must see TERMINAL_CONNECTION_LOST exactly once: the abort from its
            // failed write, the sale from its lost connection, and nothing more after the flow
            // threads end.
            assertEquals(MAPIError.TERMINAL_CONNECTION_LOST, abort.await("error"));
            assertEquals(MAPIError.TERMINAL_CONNECTION_LOST, app.await("error"));
            awaitFlowsEnded();
            assertEquals(List.of("error"), abort.names());
            assertEquals(List.of("error"), app.names());
        }
    }

    @Test
    public void abortWithoutAFlow() throws Exception {
        Recorder<Void> app = new Recorder<>();
        payments.abort(at(1), app);
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, app.await("error"));
    }
}
