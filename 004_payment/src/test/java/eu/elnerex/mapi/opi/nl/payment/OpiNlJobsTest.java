package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService;
import eu.elnerex.opi.nl.util.OpiNlCoder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.terminal.PaymentTerminal;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Currency;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The OPI-NL services, as an app joins them, against the terminal stand-in.
 */
public class OpiNlJobsTest {

    private static PaymentTerminal compatibleTerminal;
    private static PaymentTerminal incompatibleTerminal;
    private static PaymentTerminal slowTerminal;
    private static ExternalTerminal compatible;
    private static ExternalTerminal incompatible;
    private static ExternalTerminal slow;

    @BeforeClass
    public static void startTerminals() throws IOException {
        int channel1Port = freePort();
        compatibleTerminal = new PaymentTerminal(0, channel1Port, 100);
        compatible = terminal(compatibleTerminal.start(), channel1Port, ExternalTerminal.Mode.COMPATIBLE);
        incompatibleTerminal = new PaymentTerminal(0, 0, 100);
        // A compatibility port of 0 is passed for the single-socket modes.
        incompatible = terminal(incompatibleTerminal.start(), 0, ExternalTerminal.Mode.INCOMPATIBLE);
        slowTerminal = new PaymentTerminal(0, 0, 60_000);
        slow = terminal(slowTerminal.start(), 0, ExternalTerminal.Mode.INCOMPATIBLE);
    }

    @AfterClass
    public static void stopTerminals() {
        compatibleTerminal.close();
        incompatibleTerminal.close();
        slowTerminal.close();
    }

    @Test(timeout = 30_000)
    public void saleOverChannel0AndChannel1() throws Exception {
        // Counts the JVM's sockets before the sale, to detect channel-1 connections left open
        // after it.
        long before = openSockets();
        assertSaleWaitsForPrompts(compatible);
        // Each channel-1 connection is closed once its device request is answered.
        long deadline = System.currentTimeMillis() + 5_000;
        // Polls for up to 5 s because the closes can land after onPaymentSuccess; the final check
        // allows fewer sockets than before but not more.
        while (openSockets() > before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(openSockets() <= before);
    }

    @Test(timeout = 30_000)
    public void saleOverOneSocket() throws Exception {
        assertSaleWaitsForPrompts(incompatible);
    }

    @Test(timeout = 30_000)
    public void refundAsksMerchantSignature() throws Exception {
        Recorder app = new Recorder();
        new PaymentService().payment(compatible, payment(Payment.Type.REFUND, "20.00", null), app);

        PaymentResult result = app.await("onPaymentSuccess");
        assertEquals(new BigDecimal("20.00"), result.amount().value());
        // A refund prompts for the merchant's signature.
        assertTrue(app.calls.contains("askMerchantSignature"));
    }

    @Test(timeout = 30_000)
    public void voidReversesTheSalesStanOnlyOnce() throws Exception {
        PaymentResult sale = sale(incompatible, "10.00");

        Recorder app = new Recorder();
        new PaymentService().payment(incompatible, payment(Payment.Type.VOID, "10.00", sale.paymentSTAN()), app);
        assertEquals(ResultState.SUCCESS, app.<PaymentResult>await("onPaymentSuccess").resultState());

        Recorder again = new Recorder();
        // The second void quotes the same STAN and must end in onPaymentError with FAILURE, not
        // success.
        new PaymentService().payment(incompatible, payment(Payment.Type.VOID, "10.00", sale.paymentSTAN()), again);
        assertEquals(ResultState.FAILURE, again.<PaymentResult>await("onPaymentError").resultState());
    }

    @Test(timeout = 30_000)
    public void abortEndsTheWaitingSaleAndFreesTheService() throws Exception {
        Recorder app = new Recorder();
        new PaymentService().payment(slow, payment(Payment.Type.SALE, "10.00", null), app);
        // Waiting for the first display makes sure the slow sale is underway before the second
        // sale and the abort.
        app.await("showTerminalOutput");

        Recorder second = new Recorder();
        new PaymentService().payment(slow, payment(Payment.Type.SALE, "10.00", null), second);
        assertEquals(MAPIError.FLOW_ALREADY_HAPPENING, second.await("onError"));

        Recorder abort = new Recorder();
        // This abort takes only a delegate, no terminal, and reaches the sale already running.
        new PaymentService().abort(admin(abort));
        assertEquals(ResultState.SUCCESS, abort.<PaymentAdministrationResult<?>>await("onPaymentAdministrationSuccess").resultState());
        assertEquals(ResultState.ABORTED, app.<PaymentResult>await("onPaymentError").resultState());

        assertNotNull(sale(incompatible, "10.00").paymentSTAN());
    }

    @Test(timeout = 30_000)
    public void reprintTicketPrintsTheLastReceiptsAgain() throws Exception {
        Recorder sale = new Recorder();
        new PaymentService().payment(compatible, payment(Payment.Type.SALE, "10.00", null), sale);
        sale.await("onPaymentSuccess");
        // The first printMerchantReceipt of the sale is the baseline for the reprint.
        PaymentReceipt receipt = sale.await("printMerchantReceipt");

        Recorder app = new Recorder();
        new PaymentAdministrationService().reprintTicket(compatible, app);
        app.await("onPaymentAdministrationSuccess");
        List<String> reprinted = app.<PaymentReceipt>await("printMerchantReceipt").lines();
        // The reprint is expected to add exactly one leading line to the original receipt.
        assertEquals(receipt.lines(), reprinted.subList(1, reprinted.size()));
        assertTrue(app.calls.contains("printCustomerReceipt"));
    }

    @Test(timeout = 30_000)
    public void abortWithNothingRunningIsRefusedByTheTerminal() throws Exception {
        Recorder app = new Recorder();
        new PaymentAdministrationService().abort(compatible, app);

        // With no flow, the terminal itself is asked and answers FAILURE, reported through
        // onPaymentAdministrationError rather than onError.
        assertEquals(ResultState.FAILURE, app.<PaymentAdministrationResult<?>>await("onPaymentAdministrationError").resultState());
    }

    @Test(timeout = 30_000)
    public void repeatLastMessageReportsTheLastSale() throws Exception {
        PaymentResult sale = sale(incompatible, "12.34");

        Recorder app = new Recorder();
        new PaymentAdministrationService().repeatLastMessage(incompatible, app);
        PaymentResult repeated = app.<PaymentAdministrationResult<PaymentResult>>await("onPaymentAdministrationSuccess").result();
        assertEquals(sale.paymentSTAN(), repeated.paymentSTAN());
        assertEquals(sale.requestId(), repeated.requestId());
        assertEquals(ResultState.SUCCESS, repeated.resultState());
        assertEquals(new BigDecimal("12.34"), repeated.amount().value());
    }

    @Test(timeout = 30_000)
    public void statusAndStartMenu() throws Exception {
        Recorder status = new Recorder();
        new PaymentAdministrationService().status(compatible, status);
        assertEquals(ResultState.SUCCESS, status.<PaymentAdministrationResult<?>>await("onPaymentAdministrationSuccess").resultState());

        Recorder menu = new Recorder();
        new PaymentAdministrationService().displayStartMenu(incompatible, menu);
        assertEquals(ResultState.SUCCESS, menu.<PaymentAdministrationResult<?>>await("onPaymentAdministrationSuccess").resultState());
        assertTrue(menu.calls.contains("showTerminalOutput"));
    }

    @Test(timeout = 30_000)
    public void startMenuLeftThroughAReconciliationReportsSuccess() throws Exception {
        try (ServerSocket scripted = new ServerSocket(0)) {
            Recorder menu = new Recorder();
            new PaymentAdministrationService().displayStartMenu(
                    terminal(scripted.getLocalPort(), 0, ExternalTerminal.Mode.INCOMPATIBLE), menu);
            try (Socket connection = scripted.accept()) {
                OpiNlCoder coder = new OpiNlCoder();
                String request = new String(coder.decodeMessage(connection.getInputStream()), StandardCharsets.UTF_8);
                // The response must echo the request's RequestID to be matched.
                Matcher id = Pattern.compile("RequestID=\"([^\"]*)\"").matcher(request);
                assertTrue(request, id.find());
                // A MenuAccess response carrying a Reconciliation element, which the service must
                // still report as plain success.
                String response = "<ServiceResponse xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\" RequestType=\"MenuAccess\""
                        + " RequestID=\"" + id.group(1) + "\" OverallResult=\"Success\"><Reconciliation/></ServiceResponse>";
                connection.getOutputStream().write(coder.encodeMessage(response.getBytes(StandardCharsets.UTF_8)));

                assertEquals(ResultState.SUCCESS, menu.<PaymentAdministrationResult<?>>await("onPaymentAdministrationSuccess").resultState());
            }
        }
    }

    @Test(timeout = 30_000)
    public void declinedAmountEndsInPaymentError() throws Exception {
        Recorder app = new Recorder();
        new PaymentService().payment(incompatible, payment(Payment.Type.SALE, "1500.00", null), app);

        assertEquals(ResultState.FAILURE, app.<PaymentResult>await("onPaymentError").resultState());
    }

    @Test(timeout = 30_000)
    public void errorsWithoutATerminalOrAFlow() throws Exception {
        Recorder unreachable = new Recorder();
        // freePort gives a port nothing listens on, so the connect fails.
        new PaymentService().payment(terminal(freePort(), 0, ExternalTerminal.Mode.INCOMPATIBLE),
                payment(Payment.Type.SALE, "10.00", null), unreachable);
        assertEquals(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, unreachable.await("onError"));

        Recorder abort = new Recorder();
        // With no flow running, this abort fails with NOT_A_FLOW_HAPPENING through onError, unlike
        // the terminal-side abort of abortWithNothingRunningIsRefusedByTheTerminal.
        new PaymentService().abort(admin(abort));
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, abort.await("onError"));
    }

    @Test(timeout = 30_000)
    public void silentTerminalTimesOut() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            Recorder app = new Recorder();
            // The two 300 values are passed as they stand; with a terminal that never answers, the
            // sale must end in RESPONSE_TIMEOUT well inside the test's 30 s limit.
            new PaymentService(300, 300, new OpiNlStateMachineFactory())
                    .payment(terminal(silent.getLocalPort(), 0, ExternalTerminal.Mode.INCOMPATIBLE),
                            payment(Payment.Type.SALE, "10.00", null), app);
            // The connection is accepted but never answered.
            try (Socket connection = silent.accept()) {
                assertEquals(MAPIError.RESPONSE_TIMEOUT, app.await("onError"));
                // The service closes the connection once the flow is freed.
                while (connection.getInputStream().read() != -1) {
                    // skip the request
                }
            }
        }
    }

    private static void assertSaleWaitsForPrompts(ExternalTerminal terminal) throws Exception {
        // The false argument is passed as it stands; the test answers each prompt itself by
        // calling proceed on the Callback it received.
        Recorder app = new Recorder(false);
        new PaymentService().payment(terminal, payment(Payment.Type.SALE, "600.00", null), app);

        Callback identification = app.await("askCustomerIdentification");
        // The 300 ms pause shows the flow has not moved on to the signature while identification
        // is unanswered.
        Thread.sleep(300);
        assertFalse(app.calls.contains("askCustomerSignature"));
        identification.proceed();
        Callback signature = app.await("askCustomerSignature");
        // Likewise, no success may arrive until the signature prompt is answered.
        Thread.sleep(300);
        assertFalse(app.calls.contains("onPaymentSuccess"));
        signature.proceed();

        PaymentResult result = app.await("onPaymentSuccess");
        assertEquals(new BigDecimal("600.00"), result.amount().value());
        assertEquals(Currency.getInstance("EUR"), result.amount().currency());
        assertNotNull(result.paymentSTAN());
        assertNotNull(result.terminalId());
        assertNotNull(result.card().cardCircuit());
        // Only presence is checked, not order or count.
        assertTrue(app.calls.containsAll(List.of("showTerminalOutput", "printMerchantReceipt", "printCustomerReceipt",
                "printJournalReceipt", "storeEJournal")));
    }

    private static PaymentResult sale(ExternalTerminal terminal, String amount) throws InterruptedException {
        Recorder app = new Recorder();
        new PaymentService().payment(terminal, payment(Payment.Type.SALE, amount, null), app);
        return app.await("onPaymentSuccess");
    }

    /**
     * transactionId is null except for VOID, which passes the STAN to reverse.
     */
    private static Payment payment(Payment.Type type, String amount, String transactionId) {
        return Payment.newBuilder()
                .type(type)
                .amount(new Money(new BigDecimal(amount), Currency.getInstance("EUR")))
                .transactionId(transactionId)
                .merchantReference("order-42")
                .build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static OpiNlPaymentAdministrationDelegate<Void, Void> admin(Recorder recorder) {
        // The raw cast lets one Recorder serve as the Void-typed administration delegate that
        // PaymentService.abort takes, at the cost of an unchecked conversion.
        return (OpiNlPaymentAdministrationDelegate) recorder;
    }

    private static ExternalTerminal terminal(int port, int compatibilityPort, ExternalTerminal.Mode mode) {
        return ExternalTerminal.newBuilder().ipAddress("127.0.0.1").port(port)
                .compatibilityPort(compatibilityPort).mode(mode).build();
    }

    /** Sockets that this JVM holds open, as Linux lists them. */
    private static long openSockets() throws IOException {
        // Reads /proc/self/fd, so it works only on Linux; each entry is a symbolic link whose
        // target starts with "socket:" for a socket.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).toString().startsWith("socket:");
                } catch (IOException closedMeanwhile) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Closing the probe socket frees the port, so another process could take it before the caller
     * uses it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
