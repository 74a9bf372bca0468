/*
 * A checked exception raised by sync calls, built either from a message alone or by wrapping the
 * underlying cause.
 */
package com.xiaomi.opensdk.pdc;

/**
 * A sync call failed in a way that no result describes: transport, encoding or parsing.
 */
public class SyncException extends Exception {
    private static final long serialVersionUID = 1;

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }
}
