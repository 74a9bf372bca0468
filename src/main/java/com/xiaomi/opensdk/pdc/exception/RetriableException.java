package com.xiaomi.opensdk.pdc.exception;

/**
 * Signals a failed operation that may be retried after a delay.
 */
public class RetriableException extends Exception {

    private static final long serialVersionUID = 1;

    private final String mDescription;
    private final long mRetrytime;

    /**
     * @param description Msg describing the retry exception
     * @param retryAfter time in milliseconds after which the operation
     *          should be retried
     */
    public RetriableException(String description, long retryAfter) {
        // Not passed to super, so getMessage() stays null.
        mDescription = description;
        mRetrytime = retryAfter;
    }

    public long getRetryTime() {
        return mRetrytime;
    }

    @Override
    public String toString() {
        String result = getClass().getSimpleName();
        // A null description also hides the retry time.
        if (mDescription != null) {
            // Integer division truncates: 1500 ms prints as 1 second, and anything under 1000
            // prints as 0.
            result += ": " + mDescription + ", retry after " + mRetrytime / 1000 + " seconds";
        }
        return result;
    }
}
