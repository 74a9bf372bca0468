package com.xiaomi.opensdk.pdc;

/**
 * A FetchRecordOperation request is used to fetch the latest copy of a record according
 * to its ID.
 */
public class FetchRecordOperation implements SyncOperation {

    /** Represents the execution result of a FetchRecordOperation. */
    public static class Result extends SyncOperation.Result {
        /**
         * Set only from the adapter's result. Nothing here checks it against the requested id.
         */
        private final SyncRecord mRecord;

        /** Gets the latest copy of the expected record. */
        public SyncRecord getRecord() {
            return mRecord;
        }

        public Result(boolean isSuccessful,
                      String message,
                      Constants.ErrorType errorType,
                      long notBeforeTime,
                      String responseData,
                      SyncRecord record) {
            super(isSuccessful, message, errorType, notBeforeTime, responseData);
            mRecord = record;
        }
    }

    private final SyncServerAdapter mSyncServer;
    private final String mId;

    /**
     * The id is required because the record is fetched by id alone.
     */
    public FetchRecordOperation(SyncServerAdapter syncServer, String id) {
        if (syncServer == null || id == null) {
            throw new IllegalArgumentException("null parameters");
        }
        mSyncServer = syncServer;
        mId = id;
    }

    @Override
    public Result execute() throws SyncException {
        return mSyncServer.fetchRecord(this);
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public String getId() {
        return mId;
    }
}
