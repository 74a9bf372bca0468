/*
 * Defines a single-record change that either runs alone through execute or is packed into a batch
 * request through getOperationJson. Its Result adds the conflict kind and the two records the
 * server returned to the shared success, error-type and retry fields, and callers read these to
 * decide what to do with the local copy.
 */
package com.xiaomi.opensdk.pdc;

import org.json.JSONObject;

/**
 * An operation that changes one record on the server: create, update or delete.
 */
public interface UploadOperation extends SyncOperation {

    /**
     * On success without conflict the record is the server's copy; with a conflict the conflict
     * record is the server's copy that blocked the operation.
     */
    public static class Result extends SyncOperation.Result {
        private final Constants.ConflictType mConflictType;
        private final SyncRecord mRecord;
        private final SyncRecord mConflictRecord;

        /**
         * Success and conflict are independent: in the tests a delete with a stale eTag comes back
         * successful while still reporting an ETAG conflict.
         */
        public Result(boolean isSuccess, String description, Constants.ErrorType errorType,
                long retryTime, String result, Constants.ConflictType conflictType,
                SyncRecord record, SyncRecord conflictRecord) {
            super(isSuccess, description, errorType, retryTime, result);
            mConflictType = conflictType;
            mRecord = record;
            mConflictRecord = conflictRecord;
        }

        public Constants.ConflictType getConflictType() {
            return mConflictType;
        }

        public SyncRecord getRecord() {
            return mRecord;
        }

        public SyncRecord getConflictRecord() {
            return mConflictRecord;
        }
    }

    /**
     * Narrows the return type so callers reach the conflict getters without a cast.
     */
    @Override
    public Result execute() throws SyncException;

    /**
     * The operation as one element of a batch request.
     */
    public JSONObject getOperationJson() throws SyncException;
}
