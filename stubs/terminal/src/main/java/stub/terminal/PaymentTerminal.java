/*
 * Stand-in for a payment terminal (a device), used to run and test MAPI where no terminal is at hand.
 * It plays the terminal's side of OPI over TCP: every message is a 4-byte big-endian byte count, then
 * UTF-8 XML. Card service and service requests are answered from simple rules (amounts over 1000.00
 * are declined, sales from 50.00 need a signature, a card "arrives" after a configurable wait); the
 * device requests of a transaction (display, printers, inputs) go to the POS and the terminal waits
 * for each DeviceResponse before it goes on.
 */
package stub.terminal;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

import stub.terminal.Xml.Tag;

/**
 * The terminal: listens on a port, serves several connections at once (a reader thread each) and runs
 * each request on a worker thread, with one card transaction at a time for the whole terminal.
 */
public final class PaymentTerminal {

    /**
     * TERMINAL_ID, MERCHANT_ID and ACQUIRER_ID are fixed in this stub and go into every response
     * and receipt, whereas a real terminal reports the identifiers it has been set up with.
     */
    static final String TERMINAL_ID = "STUB0001";
    static final String MERCHANT_ID = "4711000001";
    static final String ACQUIRER_ID = "STUB-ACQ";
    /**
     * Declines here come from the amount alone. A CardPayment or PaymentRefund over 1000.00 (for
     * example 1000.01) fails with error code 05 once its card has arrived. A real terminal gets
     * its approval or decline from the authorisation host.
     */
    static final BigDecimal DECLINE_ABOVE = new BigDecimal("1000.00");
    /**
     * Whether a sale needs a signature (from 50.00) or an identification check (from 500.00,
     * OPI-NL requests only) follows from the amount alone in this stub. A real terminal picks the
     * cardholder verification from the card and its own settings.
     */
    static final BigDecimal SIGNATURE_FROM = new BigDecimal("50.00");
    static final BigDecimal IDENTIFICATION_FROM = new BigDecimal("500.00");
    /** The test cards, presented in turn: circuit, masked PAN, expiry (MMYY). */
    static final String[][] CARDS = {
            {"VISA", "************0119", "1229"},
            {"MasterCard", "************4444", "0630"},
            {"Maestro", "************0005", "1127"}};
    /** How long a transaction waits for the POS's DeviceResponse to one device request. */
    static final int DEVICE_RESPONSE_MILLIS = 130000;

    private final int port;
    private final int channel1Port;
    private final long cardWaitMillis;
    private ServerSocket server;
    private Thread acceptor;
    private final AtomicInteger connectionCount = new AtomicInteger();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    /** Device request exchanges that wait for their DeviceResponse, by RequestID. */
    private final Map<String, BlockingQueue<Element>> deviceResponses = new ConcurrentHashMap<String, BlockingQueue<Element>>();
    /** Set while a payment, refund, reversal or card read runs. */
    private final AtomicBoolean busy = new AtomicBoolean();
    /** The transaction that waits for its card, which an AbortRequest may end. */
    private volatile CardWait waitingForCard;

    // The terminal's books, guarded by this.
    private int stan;
    private int receiptNumber;
    /**
     * Cards are dealt in turn from CARDS, with nextCard taken modulo 3, so the fourth card
     * transaction gets the first entry again. A real terminal reports the card that was actually
     * presented.
     */
    private int nextCard;
    private final Map<String, Record> openSales = new HashMap<String, Record>();
    private int periodCount;
    private BigDecimal periodTotal = BigDecimal.ZERO;
    private Record last;
    private List<List<String>> lastReceipts;
    private String[] heldCard;
    private Connection cardHolder;

    /**
     * @param port the port to listen on, 0 for any free port
     * @param channel1Port the POS's channel-1 port for device requests of requests without
     *            ElmeTunnelCallback="true" (COMPATIBLE OPI-NL terminals), 0 for none
     * @param cardWaitMillis how long a transaction waits for its card
     */
    public PaymentTerminal(final int port, final int channel1Port, final long cardWaitMillis) {
        this.port = port;
        this.channel1Port = channel1Port;
        this.cardWaitMillis = cardWaitMillis;
    }

    /** Binds, starts accepting on a daemon thread and returns the bound port. */
    public int start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        acceptor = daemon(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Connection connection = new Connection(server.accept());
                        connections.add(connection);
                        daemon(connection, "terminal reader " + connection.name).start();
                    } catch (IOException e) {
                        if (!server.isClosed()) {
                            log("accept failed: " + e);
                        }
                    }
                }
            }
        }, "terminal acceptor");
        acceptor.start();
        return server.getLocalPort();
    }

    /** Stops listening and closes every connection. */
    public void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            log("close failed: " + e);
        }
        for (final Connection connection : connections) {
            connection.close();
        }
    }

    public static void main(final String[] args) throws Exception {
        int port = 20002;
        int channel1Port = 0;
        long cardWait = 1000;
        try {
            for (int i = 0; i < args.length; i += 2) {
                final String value = args[i + 1];
                if ("--port".equals(args[i])) {
                    port = Integer.parseInt(value);
                } else if ("--channel1-port".equals(args[i])) {
                    channel1Port = Integer.parseInt(value);
                } else if ("--card-wait-ms".equals(args[i])) {
                    cardWait = Long.parseLong(value);
                } else {
                    throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("usage: java -jar terminal.jar [--port N (20002)] [--channel1-port N] [--card-wait-ms N (1000)]");
            System.exit(2);
        }
        final PaymentTerminal terminal = new PaymentTerminal(port, channel1Port, cardWait);
        final int bound = terminal.start();
        System.out.println("Payment terminal stand-in listening on port " + bound
                + (channel1Port > 0 ? ", device requests to the POS's port " + channel1Port : "")
                + ", card wait " + cardWait + " ms");
        terminal.acceptor.join();
    }

    /** One POS connection: its reader thread reads every message and hands it on. */
    final class Connection implements Runnable {
        final Socket socket;
        final String name;
        private final OutputStream out;
        volatile boolean closed;

        Connection(final Socket socket) throws IOException {
            this.socket = socket;
            this.name = "#" + connectionCount.incrementAndGet();
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            log(name + " connected from " + socket.getRemoteSocketAddress());
            try {
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] message;
                while ((message = readFrame(in)) != null) {
                    received(this, new String(message, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                if (!closed) {
                    log(name + " read failed: " + e);
                }
            } finally {
                close();
            }
        }

        void send(final Tag message) throws IOException {
            final String xml = message.document();
            synchronized (out) {
                log(name + " -> " + xml);
                writeFrame(out, xml);
            }
        }

        void close() {
            if (!closed) {
                closed = true;
                log(name + " closed");
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            connections.remove(this);
            synchronized (PaymentTerminal.this) {
                if (cardHolder == this) {
                    heldCard = null;
                    cardHolder = null;
                }
            }
        }
    }

    /** A request as read: the fields every rule needs. */
    static final class Request {
        final Connection connection;
        final Element root;
        final String kind;
        final String type;
        final String id;
        final String workstation;
        /** OPI-DE requests carry ElmeTunnelCallback, OPI-NL requests do not. */
        final boolean opiDe;
        final boolean tunnel;
        final BigDecimal amount;
        final String currency;

        Request(final Connection connection, final Element root) {
            this.connection = connection;
            this.root = root;
            kind = Xml.name(root);
            type = Xml.attr(root, "RequestType");
            id = Xml.attr(root, "RequestID");
            workstation = Xml.attr(root, "WorkStationID") != null ? Xml.attr(root, "WorkStationID") : Xml.attr(root, "WorkstationID");
            final String tunnelCallback = Xml.attr(root, "ElmeTunnelCallback");
            opiDe = tunnelCallback != null;
            tunnel = "true".equals(tunnelCallback);
            final String total = Xml.text(root, "TotalAmount");
            amount = total == null || total.isEmpty() ? BigDecimal.ZERO : new BigDecimal(total);
            final String code = Xml.attr(Xml.child(root, "TotalAmount"), "Currency");
            currency = code == null ? "EUR" : code;
        }
    }

    /** A finished transaction: what its response, RepeatLastMessage and a reversal need. */
    static final class Record {
        String type;
        String id;
        String workstation;
        String result;
        BigDecimal amount;
        String currency;
        String stan;
        String receiptNumber;
        String approvalCode;
        String timestamp;
        String errorCode;
        String errorText;
        String[] card;
        boolean signature;
        final boolean opiDe;

        Record(final Request r, final BigDecimal amount, final String result) {
            type = r.type;
            id = r.id;
            workstation = r.workstation;
            this.amount = amount;
            currency = r.currency;
            this.result = result;
            opiDe = r.opiDe;
            timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        }
    }

    /** A transaction's wait for its card; whoever claims it first decides: the card or an abort. */
    static final class CardWait {
        final AtomicBoolean claimed = new AtomicBoolean();
        final CountDownLatch abortAnswered = new CountDownLatch(1);
    }

    // ---- dispatch ----

    private void received(final Connection c, final String text) {
        log(c.name + " <- " + oneLine(text));
        final Request r;
        try {
            r = new Request(c, Xml.parse(text));
        } catch (IOException | RuntimeException e) {
            log(c.name + " cannot read the message: " + e);
            return;
        }
        if ("DeviceResponse".equals(r.kind)) {
            final BlockingQueue<Element> waiting = r.id == null ? null : deviceResponses.get(r.id);
            if (waiting != null) {
                waiting.offer(r.root);
            } else {
                log(c.name + " no device request waits for RequestID " + r.id);
            }
        } else if ("AbortRequest".equals(r.type)) {
            abort(r);
        } else {
            daemon(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(r);
                    } catch (IOException e) {
                        log(c.name + " " + r.type + " " + r.id + " ended: " + e);
                    }
                }
            }, "terminal " + r.type + " " + r.id).start();
        }
    }

    private void handle(final Request r) throws IOException {
        final String type = String.valueOf(r.type);
        if ("CardServiceRequest".equals(r.kind)) {
            if (Arrays.asList("CardPayment", "PaymentRefund", "PaymentReversal", "CardRead").contains(type)) {
                if (!busy.compareAndSet(false, true)) {
                    r.connection.send(cardResponse(r, "Failure", null).attr("ElmeErrorCode", "91").attr("ElmeErrorText", "Terminal busy"));
                    return;
                }
                try {
                    if ("CardRead".equals(type)) {
                        cardRead(r);
                    } else if ("PaymentReversal".equals(type)) {
                        reversal(r);
                    } else {
                        payment(r);
                    }
                } finally {
                    busy.set(false);
                }
            } else if ("RepeatLastMessage".equals(type)) {
                repeatLastMessage(r);
            } else if ("TicketReprint".equals(type)) {
                ticketReprint(r);
            } else {
                r.connection.send(cardResponse(r, "Failure", null));
            }
        } else if ("ServiceRequest".equals(r.kind)) {
            if ("Login".equals(type)) {
                r.connection.send(serviceResponse(r, "Success"));
            } else if ("StatusQuery".equals(type)) {
                final boolean inserted;
                synchronized (this) {
                    inserted = heldCard != null;
                }
                r.connection.send(serviceResponse(r, "Success").attr("TerminalState", "ready")
                        .attr("CardReadingState", inserted ? "inserted" : "removed"));
            } else if ("ReconciliationWithClosure".equals(type)) {
                reconciliation(r);
            } else if ("Initialisation".equals(type)) {
                output(r, "CashierDisplay", Arrays.asList("Initialisation", "Please wait"), false);
                output(r, "Printer", Arrays.asList("Terminal " + TERMINAL_ID, "Initialisation done"), false);
                r.connection.send(serviceResponse(r, "Success"));
            } else if ("MenuAccess".equals(type)) {
                output(r, "CashierDisplay", Arrays.asList("Menu", "1 Reconciliation", "2 Reprint", "3 Status"), false);
                r.connection.send(serviceResponse(r, "Success"));
            } else {
                r.connection.send(serviceResponse(r, "Failure"));
            }
        } else {
            log(r.connection.name + " ignores a " + r.kind);
        }
    }

    // ---- card transactions ----

    private void payment(final Request r) throws IOException {
        final boolean sale = "CardPayment".equals(r.type);
        final String amount = money(r.currency, r.amount);
        String[] card = null;
        if (sale && "true".equals(Xml.text(r.root, "POSdata/UsePreselectedCard"))) {
            card = takeHeldCard(r.connection);
        }
        if (card != null) {
            output(r, "CashierDisplay", Arrays.asList("Sale " + amount, card[0] + " " + card[1]), false);
        } else {
            card = presentCard(r, Arrays.asList((sale ? "Sale " : "Refund ") + amount, "Present card"));
        }
        final Record t = new Record(r, r.amount, card == null ? "Aborted" : "Success");
        t.card = card;
        if (card != null && r.amount.compareTo(DECLINE_ABOVE) > 0) {
            t.result = "Failure";
            t.errorCode = "05";
            t.errorText = "Declined: amount over " + DECLINE_ABOVE;
            output(r, "CashierDisplay", Arrays.asList("Declined"), false);
        }
        if (!"Success".equals(t.result)) {
            synchronized (this) {
                last = t;
            }
            r.connection.send(cardResponse(r, t.result, t));
            return;
        }
        final boolean opiNl = !r.opiDe;
        t.signature = sale && r.amount.compareTo(SIGNATURE_FROM) >= 0;
        if (opiNl && sale && r.amount.compareTo(IDENTIFICATION_FROM) >= 0) {
            input(r, "CustomerIdentification", "Check the customer's identification");
        }
        if (opiNl && t.signature) {
            input(r, "CustomerSignature", "Customer signature");
        } else if (opiNl && !sale) {
            input(r, "MerchantSignature", "Merchant signature");
        }
        approve(r, t, sale ? "SALE" : "REFUND", opiNl && (t.signature || !sale));
        synchronized (this) {
            if (sale) {
                openSales.put(t.stan, t);
            }
            book(sale ? t.amount : t.amount.negate());
            last = t;
        }
        r.connection.send(cardResponse(r, "Success", t));
    }

    private void reversal(final Request r) throws IOException {
        final String original = Xml.attr(Xml.child(r.root, "OriginalTransaction"), "STAN");
        final Record sale;
        synchronized (this) {
            sale = original == null ? null : openSales.remove(original);
        }
        final Record t = new Record(r, sale == null ? r.amount : sale.amount, "Failure");
        if (sale == null) {
            t.errorCode = "12";
            t.errorText = "No reversible sale with STAN " + original;
            synchronized (this) {
                last = t;
            }
            r.connection.send(cardResponse(r, "Failure", t));
            return;
        }
        t.result = "Success";
        t.currency = sale.currency;
        t.card = sale.card;
        output(r, "CashierDisplay", Arrays.asList("Reversal " + money(t.currency, t.amount), "STAN " + original), false);
        approve(r, t, "REVERSAL OF " + original, false);
        synchronized (this) {
            book(t.amount.negate());
            last = t;
        }
        r.connection.send(cardResponse(r, "Success", t));
    }

    private void cardRead(final Request r) throws IOException {
        final String[] card = presentCard(r, Arrays.asList("Card read", "Present card"));
        final Record t = new Record(r, BigDecimal.ZERO, card == null ? "Aborted" : "Success");
        t.card = card;
        if (card != null) {
            synchronized (this) {
                heldCard = card;
                cardHolder = r.connection;
            }
        }
        r.connection.send(cardResponse(r, t.result, t));
    }

    /**
     * Shows the prompt and waits for the card. Returns the card, or null when an AbortRequest ended
     * the wait: then its Success has already gone out.
     */
    private String[] presentCard(final Request r, final List<String> prompt) throws IOException {
        final CardWait wait = new CardWait();
        waitingForCard = wait;
        try {
            output(r, "CashierDisplay", prompt, false);
            // In this stub the card arrives once cardWaitMillis has passed without an abort (1000
            // ms by default from main), rather than when a cardholder presents one.
            wait.abortAnswered.await(cardWaitMillis, TimeUnit.MILLISECONDS);
            if (wait.claimed.compareAndSet(false, true)) {
                synchronized (this) {
                    return CARDS[nextCard++ % CARDS.length];
                }
            }
            wait.abortAnswered.await();
            return null;
        } catch (InterruptedException e) {
            throw new InterruptedIOException("card wait interrupted");
        } finally {
            if (waitingForCard == wait) {
                waitingForCard = null;
            }
        }
    }

    private void abort(final Request r) {
        final CardWait wait = waitingForCard;
        final boolean aborting = wait != null && wait.claimed.compareAndSet(false, true);
        try {
            r.connection.send(cardResponse(r, aborting ? "Success" : "Failure", null));
        } catch (IOException e) {
            log(r.connection.name + " abort answer failed: " + e);
        } finally {
            if (aborting) {
                wait.abortAnswered.countDown();
            }
        }
    }

    /** Gives an approved transaction its numbers and prints its receipts. */
    private void approve(final Request r, final Record t, final String title, final boolean signatureLine) throws IOException {
        synchronized (this) {
            t.stan = String.format("%06d", ++stan);
            t.receiptNumber = String.format("%04d", ++receiptNumber);
        }
        // The approval code is computed from the STAN: STAN 000002 gives 2 × 7919 = 15838,
        // formatted as 015838. A real terminal receives its approval code from the authorisation
        // host.
        t.approvalCode = String.format("%06d", (Integer.parseInt(t.stan) * 7919) % 1000000);
        final List<String> merchant = receipt("MERCHANT COPY", r, t, title, signatureLine);
        final List<String> customer = receipt("CUSTOMER COPY", r, t, title, signatureLine);
        output(r, "Printer", merchant, false);
        output(r, "PrinterReceipt", customer, signatureLine);
        if (!r.opiDe) {
            output(r, "JournalPrinter", merchant, false);
            output(r, "EJournal", Arrays.asList(t.timestamp + " " + title + " " + money(t.currency, t.amount)
                    + " STAN " + t.stan + " " + t.card[0] + " " + t.card[1] + " " + t.approvalCode), false);
        }
        synchronized (this) {
            lastReceipts = Arrays.asList(merchant, customer);
        }
    }

    private List<String> receipt(final String copy, final Request r, final Record t, final String title, final boolean signatureLine) {
        final List<String> lines = new ArrayList<String>(Arrays.asList(
                "Payment terminal stand-in " + TERMINAL_ID, copy, title, "Amount: " + money(t.currency, t.amount),
                "Card: " + t.card[0] + " " + t.card[1], "Expiry: " + t.card[2], "STAN: " + t.stan,
                "Receipt: " + t.receiptNumber, "Approval: " + t.approvalCode, t.timestamp));
        final String reference = Xml.text(r.root, "PrivateData/MerchantReference");
        if (reference != null) {
            lines.add("Merchant reference: " + reference);
        }
        if (signatureLine) {
            lines.add("Signature: ____________");
        }
        return lines;
    }

    private synchronized void book(final BigDecimal amount) {
        periodCount++;
        periodTotal = periodTotal.add(amount);
    }

    private synchronized String[] takeHeldCard(final Connection connection) {
        final String[] card = cardHolder == connection ? heldCard : null;
        if (card != null) {
            heldCard = null;
            cardHolder = null;
        }
        return card;
    }

    // ---- other requests ----

    private void repeatLastMessage(final Request r) throws IOException {
        final Record t;
        synchronized (this) {
            t = last;
        }
        if (t == null) {
            r.connection.send(cardResponse(r, "Failure", null));
            return;
        }
        r.connection.send(cardResponse(r, "Success", t).add(new Tag("OriginalHeader").attr("RequestType", t.type)
                .attr("WorkstationID", t.workstation).attr("RequestID", t.id).attr("OverallResult", t.result)));
    }

    private void ticketReprint(final Request r) throws IOException {
        final List<List<String>> receipts;
        synchronized (this) {
            receipts = lastReceipts;
        }
        if (receipts == null) {
            r.connection.send(cardResponse(r, "Failure", null));
            return;
        }
        output(r, "Printer", duplicate(receipts.get(0)), false);
        output(r, "PrinterReceipt", duplicate(receipts.get(1)), false);
        r.connection.send(cardResponse(r, "Success", null));
    }

    private static List<String> duplicate(final List<String> receipt) {
        final List<String> lines = new ArrayList<String>(receipt);
        lines.add(0, "DUPLICATE");
        return lines;
    }

    private void reconciliation(final Request r) throws IOException {
        final int count;
        final BigDecimal total;
        synchronized (this) {
            count = periodCount;
            total = periodTotal;
            periodCount = 0;
            periodTotal = BigDecimal.ZERO;
        }
        output(r, "Printer", Arrays.asList("Reconciliation with closure", "Terminal " + TERMINAL_ID,
                "Approved transactions: " + count, "Total: " + money("EUR", total)), false);
        r.connection.send(serviceResponse(r, "Success"));
    }

    // ---- messages ----

    /** A CardServiceResponse with a transaction's details, or with no transaction only Terminal and Tender. */
    private static Tag cardResponse(final Request r, final String result, final Record t) {
        return details(new Tag("CardServiceResponse").attr("RequestType", r.type).attr("RequestID", r.id)
                .attr("WorkstationID", r.workstation).attr("OverallResult", result),
                t != null ? t : new Record(r, BigDecimal.ZERO, result));
    }

    private static Tag serviceResponse(final Request r, final String result) {
        return new Tag("ServiceResponse").attr("RequestType", r.type).attr("RequestID", r.id)
                .attr("WorkstationID", r.workstation).attr("OverallResult", result);
    }

    private static Tag details(final Tag response, final Record t) {
        response.attr("ElmeErrorCode", t.errorCode).attr("ElmeErrorText", t.errorText);
        response.add(new Tag("Terminal").attr("TerminalID", TERMINAL_ID).attr("STAN", t.stan));
        final Tag tender = new Tag("Tender").add(new Tag("TotalAmount").attr("Currency", t.currency).text(plain(t.amount)));
        if (t.approvalCode != null) {
            tender.add(new Tag("Authorisation").attr("AcquirerID", ACQUIRER_ID).attr("TimeStamp", t.timestamp)
                    .attr("ApprovalCode", t.approvalCode).attr("ReceiptNumber", t.receiptNumber).attr("CardPAN", t.card[1])
                    .attr("Merchant", MERCHANT_ID).attr("AuthorisationType", "Online"));
        }
        response.add(tender);
        if (t.card != null) {
            response.add(new Tag("CardValue").child("CardCircuit", t.card[0]).child("CardPAN", t.card[1]).child("ExpiryDate", t.card[2]));
        }
        if (t.signature && t.opiDe) {
            response.add(new Tag("PrivateData").child("CardHolderAuthentication", "Signature"));
        }
        return response;
    }

    private void output(final Request r, final String target, final List<String> lines, final boolean signatureRequired) throws IOException {
        final Tag output = new Tag("Output").attr("OutDeviceTarget", target).attr("SignatureRequired", signatureRequired ? "true" : null);
        for (final String line : lines) {
            output.child("TextLine", line);
        }
        device(r, new Tag("DeviceRequest").attr("RequestType", "Output").attr("RequestID", r.id)
                .attr("WorkstationID", r.workstation).add(output));
    }

    private void input(final Request r, final String target, final String command) throws IOException {
        device(r, new Tag("DeviceRequest").attr("RequestType", "Input").attr("RequestID", r.id)
                .attr("WorkstationID", r.workstation).add(new Tag("Input").attr("InDeviceTarget", target).child("Command", command)));
    }

    /**
     * Sends a device request and returns the DeviceResponse with the same RequestID: over the
     * request's own connection, or over a new connection to the POS's channel-1 port.
     */
    private Element device(final Request r, final Tag request) throws IOException {
        if (r.tunnel || channel1Port == 0) {
            final BlockingQueue<Element> queue = new LinkedBlockingQueue<Element>();
            deviceResponses.put(String.valueOf(r.id), queue);
            try {
                r.connection.send(request);
                final long end = System.currentTimeMillis() + DEVICE_RESPONSE_MILLIS;
                while (!r.connection.closed && System.currentTimeMillis() < end) {
                    final Element response = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (response != null) {
                        return response;
                    }
                }
                throw new IOException("no DeviceResponse for RequestID " + r.id);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("device request interrupted");
            } finally {
                deviceResponses.remove(String.valueOf(r.id), queue);
            }
        }
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(r.connection.socket.getInetAddress(), channel1Port), 5000);
            socket.setSoTimeout(DEVICE_RESPONSE_MILLIS);
            final String name = r.connection.name + "/channel1";
            final String xml = request.document();
            log(name + " -> " + xml);
            writeFrame(socket.getOutputStream(), xml);
            final byte[] answer = readFrame(new DataInputStream(socket.getInputStream()));
            if (answer == null) {
                throw new EOFException("channel 1 closed without a DeviceResponse");
            }
            final String text = new String(answer, StandardCharsets.UTF_8);
            log(name + " <- " + oneLine(text));
            return Xml.parse(text);
        } finally {
            socket.close();
        }
    }

    // ---- helpers ----

    /** Reads one message, or returns null at the end of the stream. */
    static byte[] readFrame(final DataInputStream in) throws IOException {
        final int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (length < 0 || length > 16 * 1024 * 1024) {
            throw new IOException("bad message length " + length);
        }
        final byte[] message = new byte[length];
        in.readFully(message);
        return message;
    }

    static void writeFrame(final OutputStream out, final String xml) throws IOException {
        final byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
        out.write(bytes);
        out.flush();
    }

    private static String plain(final BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String money(final String currency, final BigDecimal amount) {
        return currency + " " + plain(amount);
    }

    private static Thread daemon(final Runnable runnable, final String name) {
        final Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    static void log(final String line) {
        System.out.println("[terminal] " + line);
    }

    /** A received message on one line: whitespace between its tags is left out. */
    static String oneLine(final String xml) {
        return xml.replaceAll(">\\s+<", "><").trim();
    }
}
