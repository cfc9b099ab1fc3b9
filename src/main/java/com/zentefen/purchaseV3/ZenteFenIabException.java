package com.zentefen.purchaseV3;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link getResult()}.
 */
public class ZenteFenIabException extends Exception {
    /**
     * Never null after construction, because every constructor chains to the (result, cause) one,
     * which stores it.
     */
    ZenteFenIabResult mResult;

    public ZenteFenIabException(ZenteFenIabResult r) {
        this(r, null);
    }
    public ZenteFenIabException(int response, String message) {
        this(new ZenteFenIabResult(response, message));
    }
    public ZenteFenIabException(ZenteFenIabResult r, Exception cause) {
        // The exception message is taken from the result, so r must not be null.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public ZenteFenIabException(int response, String message, Exception cause) {
        this(new ZenteFenIabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public ZenteFenIabResult getResult() { return mResult; }
}
