/*
 * Carries the description, error type and retry delay of a failed asset call as public final
 * fields, so callers read them directly instead of parsing the message.
 */
package com.xiaomi.opensdk.pdc.asset;

import com.xiaomi.opensdk.file.exception.ServerException;
import com.xiaomi.opensdk.pdc.Constants;

/**
 * An asset call failed. errorType is null when no server result says how, as for local JSON
 * errors; AssetFileMaster then reports it as unretriable. The retriable flag the callers pass is
 * implied by errorType, so only the type is kept.
 */
public class AssetException extends ServerException {
    private static final long serialVersionUID = 1L;

    public final String description;
    public final Constants.ErrorType errorType;
    /** Milliseconds to wait before a retry. */
    public final long retrytime;

    public AssetException(String description) {
        // Delegates with no error type and a zero delay.
        this(description, null, false, 0);
    }

    public AssetException(String description, Throwable cause) {
        // Passes the cause on to ServerException, while the error type stays null and the delay
        // stays zero.
        super(description, cause);
        this.description = description;
        this.errorType = null;
        this.retrytime = 0;
    }

    public AssetException(String description, Constants.ErrorType errorType, boolean retriable,
            long retrytime) {
        super(description);
        this.description = description;
        this.errorType = errorType;
        this.retrytime = retrytime;
    }
}
