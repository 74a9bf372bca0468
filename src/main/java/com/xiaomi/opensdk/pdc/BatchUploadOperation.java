/*
 * Collects upload operations in a list and sends them as one request through the SyncServerAdapter
 * given at construction. The adapter's batchUpload builds the returned Result, which may hold a
 * list of per-operation sub-results alongside the shared success, error and timing fields.
 */
package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;

/**
 * A BatchUploadOperation object represents a batch of upload operations which are
 * executed together in one request.
 */
@SuppressWarnings("serial")
public class BatchUploadOperation extends ArrayList<UploadOperation> implements SyncOperation {

    public static class Result extends SyncOperation.Result {
        private ArrayList<UploadOperation.Result> mSubResults;

        public int getSubResultCount() {
            // A null sub-result list counts as zero entries instead of failing.
            return mSubResults == null ? 0 : mSubResults.size();
        }

        public UploadOperation.Result getSubResultAt(int index) {
            // Unlike getSubResultCount, this has no null guard, so a Result built with a null list
            // throws here; check the count first.
            return mSubResults.get(index);
        }

        public Result(boolean isSuccessful,
                      String message,
                      Constants.ErrorType errorType,
                      long notBeforeTime,
                      String responseData,
                      ArrayList<UploadOperation.Result> subResults) {
            super(isSuccessful, message, errorType, notBeforeTime, responseData);
            mSubResults = subResults;
        }
    }

    private static final long serialVersionUID = 1L;

    private final SyncServerAdapter mSyncServer;

    public BatchUploadOperation(SyncServerAdapter syncServer) {
        // The adapter is checked now because execute depends on it and has no later check.
        if (syncServer == null) {
            throw new IllegalArgumentException("null parameters");
        }
        mSyncServer = syncServer;
    }

    @Override
    public Result execute() throws SyncException {
        // The list itself is passed, so every operation added before this call is included,
        // including ones added after construction.
        return mSyncServer.batchUpload(this);
    }
}
