// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.state_machines;

import eu.elnerex.opi.nl.domain.Callback;
import eu.elnerex.opi.nl.domain.Delegate;
import eu.elnerex.opi.nl.domain.LogLevel;
import eu.elnerex.opi.nl.domain.Logger;
import eu.elnerex.opi.nl.domain.Payment;
import eu.elnerex.opi.nl.domain.XmlMapper;
import eu.elnerex.opi.nl.xml.DeviceRequest;
import eu.elnerex.opi.nl.xml.DeviceResponse;
import eu.elnerex.opi.nl.xml.Request;
import eu.elnerex.opi.nl.xml.Response;
import eu.elnerex.opi.state_machine.AbstractStateMachine;
import eu.elnerex.opi.virtual_socket.OnMessageListener;
import eu.elnerex.opi.virtual_socket.VirtualSocket;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One OPI exchange over a virtual socket: it writes its request, answers each of the terminal's
 * device requests through the Delegate, and reports the closing response as a Result. Messages
 * that carry another RequestID belong to another flow on the same connection and are skipped.
 */
public abstract class OpiNlStateMachine extends AbstractStateMachine {

    private final VirtualSocket<Void> virtualSocket;
    private final String workstationId;
    private final Logger logger;
    private final XmlMapper xmlMapper;
    private final Delegate delegate;
    protected final Payment payment;
    protected final String requestId;

    protected OpiNlStateMachine(Builder<?, ?> builder) {
        this.virtualSocket = builder.virtualSocket;
        this.workstationId = builder.workstationId;
        this.logger = builder.logger;
        this.xmlMapper = builder.xmlMapper;
        this.delegate = builder.delegate;
        this.payment = builder.payment;
        this.requestId = String.valueOf(payment != null && payment.requestId() != null
                ? payment.requestId() : ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE));
    }

    /**
     * The request that opens this flow.
     */
    protected abstract Request request(String workstationId);

    @Override
    public void start() {
        virtualSocket.onMessageListener(new OnMessageListener<Void>() {
            @Override
            public void onMessage(Void messageType, byte[] message) {
                received(new String(message, StandardCharsets.UTF_8));
            }
        });
        write(request(workstationId));
    }

    private void write(Object message) {
        String xml = xmlMapper.toXml(message);
        logger.log(LogLevel.INFO, "Sending: " + xml);
        virtualSocket.write(null, xml.getBytes(StandardCharsets.UTF_8));
    }

    private void received(String xml) {
        if (isStopped()) {
            return;
        }
        try {
            if (xml.contains("<DeviceRequest")) {
                DeviceRequest deviceRequest = xmlMapper.fromXml(xml, DeviceRequest.class);
                if (requestId.equals(deviceRequest.requestId)) {
                    logger.log(LogLevel.INFO, "Received: " + xml);
                    deviceRequestReceived(deviceRequest);
                }
            } else if (xml.contains("ServiceResponse")) {
                Response response = xmlMapper.fromXml(xml, Response.class);
                if (requestId.equals(response.requestId)) {
                    logger.log(LogLevel.INFO, "Received: " + xml);
                    // Stopped first, so the connection is released before the app hears the
                    // result and may start its next flow.
                    stop();
                    delegate.onResult(response.toResult());
                }
            }
        } catch (RuntimeException e) {
            logger.log(LogLevel.ERROR, "Unable to handle message: " + xml + ": " + e);
        }
    }

    private void deviceRequestReceived(DeviceRequest deviceRequest) {
        if (deviceRequest.input != null) {
            askInput(deviceRequest.input.inDeviceTarget);
            return;
        }
        DeviceRequest.Output output = deviceRequest.output;
        String target = output == null ? null : output.outDeviceTarget;
        if ("CashierDisplay".equals(target)) {
            for (String line : output.textLines) {
                delegate.showOnCashierDisplay(line);
            }
        } else if ("Printer".equals(target)) {
            delegate.printMerchantReceipt(output.textLines);
        } else if ("PrinterReceipt".equals(target)) {
            delegate.printCustomerReceipt(output.textLines, output.signatureRequired);
        } else if ("JournalPrinter".equals(target)) {
            delegate.printJournalReceipt(output.textLines);
        } else if ("EJournal".equals(target)) {
            StringBuilder eJournal = new StringBuilder();
            for (String line : output.textLines) {
                eJournal.append(eJournal.length() == 0 ? "" : "\n").append(line);
            }
            delegate.storeEJournal(eJournal.toString());
        }
        write(DeviceResponse.output(requestId, workstationId, target));
    }

    /**
     * The answer goes out when the app lets the flow go on, once however often it is called.
     */
    private void askInput(final String inDeviceTarget) {
        final AtomicBoolean answered = new AtomicBoolean(false);
        Callback callback = new Callback() {
            @Override
            public void execute() {
                if (answered.compareAndSet(false, true)) {
                    write(DeviceResponse.input(requestId, workstationId, inDeviceTarget));
                }
            }
        };
        if ("CustomerIdentification".equals(inDeviceTarget)) {
            delegate.askCustomerIdentification(callback);
        } else if ("CustomerSignature".equals(inDeviceTarget)) {
            delegate.askCustomerSignature(callback);
        } else if ("MerchantSignature".equals(inDeviceTarget)) {
            delegate.askMerchantSignature(callback);
        } else {
            callback.execute();
        }
    }

    /**
     * B is the concrete builder, returned by every step; M is the machine it builds.
     */
    public abstract static class Builder<B extends Builder<B, M>, M extends OpiNlStateMachine> {
        private VirtualSocket<Void> virtualSocket;
        private String workstationId;
        private Logger logger;
        private XmlMapper xmlMapper;
        Delegate delegate;
        Payment payment;

        public B virtualSocket(VirtualSocket<Void> virtualSocket) {
            this.virtualSocket = virtualSocket;
            return self();
        }

        public B workstationId(String workstationId) {
            this.workstationId = workstationId;
            return self();
        }

        public B logger(Logger logger) {
            this.logger = logger;
            return self();
        }

        public B xmlMapper(XmlMapper xmlMapper) {
            this.xmlMapper = xmlMapper;
            return self();
        }

        public abstract M build();

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }
    }

    public abstract static class PaymentFlowBuilder<B extends PaymentFlowBuilder<B, M>, M extends OpiNlStateMachine> extends Builder<B, M> {

        public B initialiseAsPaymentFlow(Payment payment, Delegate delegate) {
            this.payment = payment;
            this.delegate = delegate;
            return self();
        }
    }

    public abstract static class AdministrationFlowBuilder<B extends AdministrationFlowBuilder<B, M>, M extends OpiNlStateMachine> extends Builder<B, M> {

        public B initialiseAsAdministrationFlow(Delegate delegate) {
            this.delegate = delegate;
            return self();
        }
    }
}
