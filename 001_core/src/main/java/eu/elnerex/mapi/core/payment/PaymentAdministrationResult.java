package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

/**
 * This class describes a payment administration result and the information that ought to be on such one.
 * @param <S> A success type.
 */
public class PaymentAdministrationResult<S> extends Result {

    /**
     * Only the Result-typed success factory sets this. Every other factory leaves it null.
     */
    private S result;

    /**
     * This is a generic success method for {@link PaymentAdministrationResult#result}.
     *
     * @param resultState the resultState that describes a result
     * @param <S> success type for {@link PaymentAdministrationResult#result}
     * @return generic type {@link PaymentAdministrationResult} result.
     */
    public static <S> PaymentAdministrationResult<S> success(ResultState resultState) {
        // Stores the given state as is, even a non-success one, with no result object.
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        result.state = resultState;
        return result;
    }

    /**
     * This is a generic success method for {@link PaymentAdministrationResult#result}.
     * @param successResult a success result of a type that is a subtype of {@link Result}.
     * @param <S> success type for {@link PaymentAdministrationResult#result}, which must be a subclass of {@link Result}.
     * @return generic type {@link PaymentAdministrationResult} result.
     */
    public static <S extends Result> PaymentAdministrationResult<S> success(S successResult) {
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        // The state is always SUCCESS here, whatever state the wrapped result itself holds.
        result.state = ResultState.SUCCESS;
        result.result = successResult;
        return result;
    }

    /**
     * This is a generic failure method for {@link PaymentAdministrationResult#result}.
     * @param response a response that has enough information to describe the error that happened.
     * @param <S> failure type for {@link PaymentAdministrationResult#result}
     * @return generic type {@link PaymentAdministrationResult} result.
     */
    public static <S> PaymentAdministrationResult<S> failure(PaymentResult.Convertible response) {
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        // State, code and text all come from the response; result stays null.
        result.state = response.overallResult();
        result.errorCode = response.errorCode();
        result.errorText = response.errorText();
        return result;
    }

    /**
     * This is a generic failure method for {@link PaymentAdministrationResult#result}.
     * @param resultState a resultState that describes a result
     * @param <S> failure type for {@link PaymentAdministrationResult#result}
     * @return generic type {@link PaymentAdministrationResult} result.
     */
    public static <S> PaymentAdministrationResult<S> failure(ResultState resultState) {
        // Sets only the state. Error code and text stay null, unlike the Convertible overload.
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        result.state = resultState;
        return result;
    }

    @Override
    public String toString() {
        return "PaymentAdministrationResult{" +
                "resultState=" + result +
                "} " + super.toString();
    }

    /**
     * This is the result reference to an object. It may be {@code null}.
     *
     * @return result. May be {@code null}.
     */
    public S result() {
        return result;
    }
}
