/*
 * A command-line demo that builds an external terminal and a euro SALE from its four arguments and
 * hands them to the OPI-DE or OPI-NL PaymentService. One instance is the delegate for both
 * variants: it answers prompts at once and prints every other callback. The outcome callbacks
 * record success and open the latch while main waits up to three minutes. The exit code is 0 only
 * if the latch opened in time and success was then true.
 */
package eu.elnerex.mapi.example;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.machine.CustomerSignatureCallback;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one SALE through the OPI-DE or the OPI-NL PaymentService and prints every callback.
 * Usage: SaleExample de|nl host port amount
 */
public class SaleExample implements eu.elnerex.mapi.opi.de.payment.PaymentDelegate,
        eu.elnerex.mapi.opi.nl.payment.PaymentDelegate {

    /**
     * Count of one, opened by onPaymentSuccess, onPaymentError or onError through end.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile, so main sees the value even if the callback ran on another thread.
     */
    private volatile boolean success;

    public static void main(String[] args) throws InterruptedException {
        // Any count other than four, or a first argument other than de or nl, prints the usage and
        // exits with 2. This keeps 0 and 1 for the payment outcome.
        if (args.length != 4 || !(args[0].equals("de") || args[0].equals("nl"))) {
            System.out.println("Usage: SaleExample de|nl host port amount");
            System.exit(2);
        }
        // Integer.parseInt throws NumberFormatException on a port that is not a number, before any
        // payment starts.
        ExternalTerminal terminal = ExternalTerminal.newBuilder()
                .ipAddress(args[1])
                .port(Integer.parseInt(args[2]))
                .mode(ExternalTerminal.Mode.INCOMPATIBLE)
                .build();
        // The amount is taken as written: 12.50 becomes BigDecimal 12.50 in EUR, while 12,50 makes
        // the constructor throw NumberFormatException.
        Payment sale = Payment.newBuilder()
                .type(Payment.Type.SALE)
                .amount(new Money(new BigDecimal(args[3]), Currency.getInstance("EUR")))
                .merchantReference("example")
                .build();

        SaleExample delegate = new SaleExample();
        if (args[0].equals("de")) {
            new eu.elnerex.mapi.opi.de.payment.PaymentService().payment(terminal, sale, delegate);
        } else {
            new eu.elnerex.mapi.opi.nl.payment.PaymentService().payment(terminal, sale, delegate);
        }
        // Gives false if no outcome callback came within three minutes, and the exit code is then
        // 1.
        boolean ended = delegate.done.await(3, TimeUnit.MINUTES);
        // The services keep their worker threads, so the example ends the JVM itself.
        System.exit(ended && delegate.success ? 0 : 1);
    }

    private void end(String outcome, Object detail, boolean success) {
        System.out.println(outcome + ": " + detail);
        // Set before countDown, and countDown happens-before await returns, so main reads this
        // outcome.
        this.success = success;
        done.countDown();
    }

    @Override
    public void onPaymentSuccess(PaymentResult result) {
        end("onPaymentSuccess", result, true);
    }

    @Override
    public void onPaymentError(PaymentResult result) {
        end("onPaymentError", result, false);
    }

    @Override
    public void onError(MAPIError error) {
        end("onError", error, false);
    }

    @Override
    public void showTerminalOutput(List<String> terminalOutput) {
        System.out.println("showTerminalOutput: " + terminalOutput);
    }

    @Override
    public void printMerchantReceiptAndSignature(PaymentReceipt receipt) {
        System.out.println("printMerchantReceiptAndSignature: " + receipt.lines());
    }

    @Override
    public void printCustomerReceiptAndSignature(PaymentReceipt receipt) {
        System.out.println("printCustomerReceiptAndSignature: " + receipt.lines());
    }

    @Override
    public void drawCustomerSignature(CustomerSignatureCallback callback) {
        System.out.println("drawCustomerSignature: signing");
        // Answers at once with the bytes of the string "signature" in the platform's default
        // charset.
        callback.signature("signature".getBytes());
    }

    /**
     * The class implements both delegate interfaces and so has two askCustomerSignature overloads;
     * this one takes a SignatureAsked and confirms at once.
     */
    @Override
    public void askCustomerSignature(SignatureAsked signatureAsked) {
        System.out.println("askCustomerSignature: confirmed");
        signatureAsked.signatureAsked();
    }

    @Override
    public void askCustomerIdentification(Callback callback) {
        System.out.println("askCustomerIdentification: identified");
        // Like every prompt here it proceeds at once, so the flow never waits for a person.
        callback.proceed();
    }

    @Override
    public void askCustomerSignature(Callback callback) {
        System.out.println("askCustomerSignature: signed");
        callback.proceed();
    }

    @Override
    public void askMerchantSignature(Callback callback) {
        System.out.println("askMerchantSignature: signed");
        callback.proceed();
    }

    @Override
    public void printJournalReceipt(List<String> journalLines) {
        System.out.println("printJournalReceipt: " + journalLines);
    }

    @Override
    public void storeEJournal(String journalData) {
        System.out.println("storeEJournal: " + journalData);
    }
}
