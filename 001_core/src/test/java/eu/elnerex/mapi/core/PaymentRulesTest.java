/*
 * Checks payment rules without a terminal: the Payment builder refuses a payment with no type and
 * keeps one generated request id per builder, the previous-payment factories of PaymentResult take
 * request id and state from the original transaction, and ResultState.from maps wire names.
 */
package eu.elnerex.mapi.core;

import static org.junit.Assert.*;

import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.Test;

public class PaymentRulesTest {

    /** A response whose getters answer from the map, null for anything left out. */
    private static PaymentResult.Convertible response(Map<String, Object> fields) {
        // Each getter call returns the map entry keyed by the method name, so keys must match
        // getter names exactly; Map.of rejects null values, so an absent field is left out of the
        // map instead.
        return (PaymentResult.Convertible) Proxy.newProxyInstance(
                PaymentResult.Convertible.class.getClassLoader(),
                new Class<?>[] {PaymentResult.Convertible.class},
                (proxy, method, args) -> fields.get(method.getName()));
    }

    @Test(expected = IllegalStateException.class)
    public void paymentWithoutTypeIsRefused() {
        Payment.newBuilder().requestId("r1").build();
    }

    @Test
    public void oneBuilderKeepsItsGeneratedRequestIdAcrossBuilds() {
        Payment.Builder builder = Payment.newBuilder().type(Payment.Type.SALE);
        String first = builder.build().id();

        // The generated id is 32 lowercase hex digits; building again from the same builder, even
        // after changing the type, gives the same id, while a new builder gives a new one.
        assertTrue(first, first.matches("[0-9a-f]{32}"));
        assertEquals(first, builder.type(Payment.Type.VOID).build().id());
        assertNotEquals(first, Payment.newBuilder().type(Payment.Type.SALE).build().id());
    }

    @Test
    public void previousPaymentSuccessTakesRequestIdAndStateFromOriginalTransaction() {
        PaymentResult result = PaymentResult.previousPaymentSuccess(response(Map.of(
                "requestId", "repeat", "overallResult", ResultState.SUCCESS,
                "originalRequestId", "original", "originalResult", "Failure", "cardPAN", "****1234")));

        // The repeat's own requestId and overallResult are ignored: "original" and the
        // originalResult string "Failure" decide the result.
        assertEquals("original", result.requestId());
        assertEquals(ResultState.FAILURE, result.resultState());
        assertEquals("****1234", result.card().pan());
    }

    @Test
    public void previousPaymentFailureTakesRequestIdAndStateFromOriginalTransaction() {
        PaymentResult result = PaymentResult.previousPaymentFailure(response(Map.of(
                "requestId", "repeat", "overallResult", ResultState.FAILURE, "errorCode", "E7",
                "originalRequestId", "original", "originalResult", "Success")));

        assertEquals("original", result.requestId());
        assertEquals(ResultState.SUCCESS, result.resultState());
        // The error code comes from the repeat response itself; with no cardPAN in the response
        // there is no card.
        assertEquals("E7", result.errorCode());
        assertNull(result.card());
    }

    @Test
    public void resultStateFromMatchesWireNamesIgnoringCaseAndElseGivesUnknown() {
        // Matching is by wire name ignoring case, so "partialFAILURE" gives PARTIAL_FAILURE while
        // the constant name "PARTIAL_FAILURE" and null both give UNKNOWN.
        assertEquals(ResultState.PARTIAL_FAILURE, ResultState.from("partialFAILURE"));
        assertEquals(ResultState.UNKNOWN, ResultState.from("PARTIAL_FAILURE"));
        assertEquals(ResultState.UNKNOWN, ResultState.from(null));
    }
}
