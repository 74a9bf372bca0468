/*
 * Failure that keeps its own description and prints it after the simple class name in toString.
 */
package com.xiaomi.opensdk.pdc.exception;

/**
 * Signals a failed operation that would fail the same way if retried.
 */
public class UnretriableException extends Exception {

    private static final long serialVersionUID = 1;

    private final String mDescription;

    public UnretriableException(String description) {
        // No message reaches Exception here, so getMessage returns null and only toString shows
        // the description.
        mDescription = description;
    }

    public UnretriableException(Throwable cause) {
        super(cause);
        // String.valueOf turns a null cause into "null", so this constructor never leaves the
        // description null.
        mDescription = String.valueOf(cause);
    }

    @Override
    public String toString() {
        String result = getClass().getSimpleName();
        if (mDescription != null) {
            result += ": " + mDescription;
        }
        return result;
    }
}
