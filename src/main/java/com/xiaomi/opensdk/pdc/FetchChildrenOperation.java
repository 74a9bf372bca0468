package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;

/**
 * A FetchChildrenOperation request is used to fetch all the children of a given record.
 */
public class FetchChildrenOperation implements SyncOperation {

    /** Represents the execution result of a FetchChildrenOperation. */
    public static class Result extends SyncOperation.Result {
        /**
         * Cursor to pass to the next FetchChildrenOperation. It is not the cursor this operation
         * was created with.
         */
        private final String mCursor;
        private final boolean mHasMore;
        private final ArrayList<SyncRecord> mRecords;

        /** Gets the cursor which will be used during the next fetch operation. */
        public String getCursor() {
            return mCursor;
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
                      String cursor,
                      boolean hasMore,
                      ArrayList<SyncRecord> records) {
            super(isSuccessful, message, errorType, notBeforeTime, responseData);
            mCursor = cursor;
            mHasMore = hasMore;
            mRecords = records;
        }
    }

    private final SyncServerAdapter mSyncServer;
    private final String mParentType;
    private final String mParentId;
    private final String mCursor;

    /**
     * Only the server adapter is checked. Parent type, parent id and cursor may all be null and
     * reach the adapter unchanged.
     */
    public FetchChildrenOperation(SyncServerAdapter syncServer,
                                  String parentType,
                                  String parentId,
                                  String cursor) {
        if (syncServer == null) {
            throw new IllegalArgumentException("null parameters");
        }
        mSyncServer = syncServer;
        mParentType = parentType;
        mParentId = parentId;
        mCursor = cursor;
    }

    /**
     * Returns one page of children. While hasMore is true, fetch again with the cursor from this
     * result.
     */
    @Override
    public Result execute() throws SyncException {
        return mSyncServer.fetchChildren(this);
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public String getParentType() {
        return mParentType;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getCursor() {
        return mCursor;
    }
}
