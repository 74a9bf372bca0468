package com.xiaomi.opensdk.pdc;

/**
 * Constants which are shared between different classes in this package.
 */
public class Constants {
    /** Define this value if the eTag is unsupported or unavailable. */
    public static final int NULL_ETAG = -1;

    /**
     * Represents different execution results as well as the handling ways of the caller.
     */
    public static enum ErrorType {
        /** Represents the operation is successfully. */
        OK,
        /** Represents the server rejects the operation because authentication failed. */
        AUTH_FAILED,
        /** Represents the caller should do a complete resync. */
        NEED_RESYNC,
        /** Represents the operation fails but may be retried later. */
        RETRIABLE_ERROR,
        /** Represents the operation is really failed. */
        UNRETRIABLE_ERROR
    }

    /**
     * Represents all conflict types.
     */
    public static enum ConflictType {
        /** Represents there is no conflict. */
        NONE,
        /** Represents the operation fails because of eTag conflict. */
        ETAG,
        /** Represents the operation fails because the id is duplicated. */
        ID,
        /**
         * Represents the operation fails because the unique key would be duplicated if the
         * operation takes effect.
         */
        UNIQUE_KEY
    }

    /**
     * Represents all record status.
     */
    public static enum RecordStatus {
        /** Represents the record is normal. */
        NORMAL,
        /** Represents the record has been deleted. */
        DELETED
    }
}
