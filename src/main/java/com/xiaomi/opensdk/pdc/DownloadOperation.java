package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;

/**
 * A DownloadOperation object represents a synchronize request which tries to pull server-side
 * records with a given token.
 */
public class DownloadOperation implements SyncOperation {

    /** Represents the execution result of a DownloadOperation. */
    public static class Result extends SyncOperation.Result {
        private long mWatermark;
        private String mSyncToken;
        private boolean mHasMore;
        /**
         * May be null. getRecordCount reports that as zero, but getRecordAt then has no list to
         * read.
         */
        private ArrayList<SyncRecord> mRecords;

        /** @return the watermark of this download batch. */
        public long getWatermark() {
            return mWatermark;
        }

        /** @return the token to be used during the next DownloadOperation. */
        public String getSyncToken() {
            return mSyncToken;
        }

        /** @return indicates whether there are more records waiting to be downloaded. */
        public boolean hasMore() {
            return mHasMore;
        }

        /** @return the size of the record list. */
        public int getRecordCount() {
            return mRecords == null ? 0 : mRecords.size();
        }

        /**
         * Gets the record at the given index in the list.
         * @param index the position of the record in the list.
         * @return the SyncRecord object at the given position.
         */
        public SyncRecord getRecordAt(int index) {
            return mRecords.get(index);
        }

        /**
         * Records and paging state come straight from the adapter. Nothing is copied or checked
         * here.
         */
        public Result(boolean isSuccessful,
                      String message,
                      Constants.ErrorType errorType,
                      long notBeforeTime,
                      String responseData,
                      long watermark,
                      String syncToken,
                      boolean hasMore,
                      ArrayList<SyncRecord> records) {
            super(isSuccessful, message, errorType, notBeforeTime, responseData);
            mWatermark = watermark;
            mSyncToken = syncToken;
            mHasMore = hasMore;
            mRecords = records;
        }
    }

    private final SyncServerAdapter mSyncServer;
    private final String mSyncToken;

    /**
     * Only the server adapter is required. A null sync token is accepted and passed to the adapter
     * as it stands.
     */
    public DownloadOperation(SyncServerAdapter syncServer, String syncToken) {
        if (syncServer == null) {
            throw new IllegalArgumentException("null parameters");
        }
        mSyncServer = syncServer;
        mSyncToken = syncToken;
    }

    /**
     * One call returns one batch. While hasMore is true, run a new DownloadOperation with the sync
     * token from this result.
     */
    @Override
    public Result execute() throws SyncException {
        return mSyncServer.download(this);
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public String getSyncToken() {
        return mSyncToken;
    }
}
