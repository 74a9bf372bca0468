/*
 * A checked exception for failed file-server requests, carrying a message and, optionally, the
 * exception that caused it.
 */
package com.xiaomi.opensdk.file.exception;

/**
 * A request to the file server failed.
 */
public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerException(String detail) {
        super(detail);
    }

    public ServerException(String detail, Throwable cause) {
        super(detail, cause);
    }
}
