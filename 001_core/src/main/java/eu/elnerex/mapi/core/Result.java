package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.requests.ResultState;

/**
 * An abstract representation of a result of any kind in MAPI. All results have these fields:
 * 1. Result state ({@link ResultState})
 * 2. Error code - optional
 * 3. Error text - optional
 */
public abstract class Result {

    /**
     * Subclass factories fill these fields directly, and there are no setters. errorCode and
     * errorText stay null unless a failure factory sets them.
     */
    protected ResultState state;
    protected String errorCode;
    protected String errorText;

    /**
     * Current state of the result.
     * @return Current state of the result / request.
     * @see ResultState
     */
    public ResultState resultState() { return state; }

    /**
     * Optional error code. If the request has been unsuccessful, this field might have more
     * information on why that is the case.
     *
     * @return Error code from the request that was processed.
     */
    public String errorCode() { return errorCode; }

    /**
     * Optional error text. If the request has been unsuccessful, this field might have more
     * information on why that is the case.

     * @return Error text from the request that was processed.
     */
    public String errorText() { return errorText; }

    @Override
    public String toString() {
        // Null fields print as the word null inside the quotes, e.g. errorCode='null'.
        return "Result{" +
                "resultState=" + state +
                ", errorCode='" + errorCode + '\'' +
                ", errorText='" + errorText + '\'' +
                '}';
    }
}
