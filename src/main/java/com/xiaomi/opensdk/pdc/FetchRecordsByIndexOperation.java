package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A FetchRecordsByIndexOperation request is used to fetch the records whose index falls within
 * the given range.
 */
public class FetchRecordsByIndexOperation implements SyncOperation {

    /** Represents the execution result of a FetchRecordsByIndexOperation. */
    public static class Result extends SyncOperation.Result {
        /**
         * Begin key for the next page. It replaces the begin key this operation was created with.
         */
        private final JSONObject mBeginKey;
        private final boolean mHasMore;
        private final ArrayList<SyncRecord> mRecords;

        /** Gets the key which will be used during the next fetch operation. */
        public JSONObject getBeginKey() {
            return mBeginKey;
        }

        /** Whether there is some records waiting to be fetched. */
        public boolean hasMore() {
            return mHasMore;
        }

        /** Gets the size of the fetched record list. */
        public int getRecordCount() {
            // A null record list is reported as zero records.
            return mRecords == null ? 0 : mRecords.size();
        }

        /** Gets the fetched record at the given index. */
        public SyncRecord getRecordAt(int index) {
            return mRecords.get(index);
        }

        public Result(boolean isSuccessful,
                      String message,
                      Constants.ErrorType errorType,
                      long notBeforeTime,
                      String responseData,
                      JSONObject beginKey,
                      boolean hasMore,
                      ArrayList<SyncRecord> records) {
            super(isSuccessful, message, errorType, notBeforeTime, responseData);
            mBeginKey = beginKey;
            mHasMore = hasMore;
            mRecords = records;
        }
    }

    private final SyncServerAdapter mSyncServer;
    private final JSONObject mBeginKey;
    private final JSONObject mEndKey;
    private final String mIndexName;
    private final boolean mIsReverse;

    /**
     * The index name comes before the keys, and the keys are in begin, end order. Any argument but
     * the server adapter may be null and is passed on as given.
     */
    public FetchRecordsByIndexOperation(SyncServerAdapter syncServer, String indexName,
                                        JSONObject beginKey, JSONObject endKey,
                                        boolean isReverse) {
        if (syncServer == null) {
            throw new IllegalArgumentException("null parameters");
        }
        mSyncServer = syncServer;
        mBeginKey = beginKey;
        mEndKey = endKey;
        mIndexName = indexName;
        mIsReverse = isReverse;
    }

    /**
     * Returns one page of records. While hasMore is true, fetch again with the begin key from this
     * result and the same end key, index and direction.
     */
    @Override
    public Result execute() throws SyncException {
        return mSyncServer.fetchRecordsByIndex(this);
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public JSONObject getBeginKey() {
        return mBeginKey;
    }

    public JSONObject getEndKey() {
        return mEndKey;
    }

    public String getIndexName() {
        return mIndexName;
    }

    public boolean isReverse() {
        return mIsReverse;
    }
}
