/*
 * Describes the deletion of one record, identified by type and id, together with its eTag.
 * Execution goes to the adapter's delete method, and the request JSON comes from getDeleteJson,
 * which is called once and then cached.
 */
package com.xiaomi.opensdk.pdc;

import org.json.JSONObject;

/**
 * A DeleteOperation object represents a deletion request which specifies the type and ID
 * of the record to be deleted, and its eTag.
 */
public final class DeleteOperation implements UploadOperation {

    private final SyncServerAdapter mSyncServer;

    private final String mType;
    private final String mId;
    private final long mETag;

    private JSONObject mOperationJson = null;

    public DeleteOperation(SyncServerAdapter syncServer,
                           String type, String id, long eTag) {
        // An eTag equal to Constants.NULL_ETAG (-1) is rejected along with null arguments, so
        // every delete carries a real eTag; the message says "null parameters" in that case too.
        if (syncServer == null || type == null || id == null || eTag == Constants.NULL_ETAG) {
            throw new IllegalArgumentException("null parameters");
        }

        mSyncServer = syncServer;
        mType = type;
        mId = id;
        mETag = eTag;
    }

    @Override
    public UploadOperation.Result execute() throws SyncException {
        return mSyncServer.delete(this);
    }

    @Override
    public JSONObject getOperationJson() throws SyncException {
        // If getDeleteJson throws, nothing is cached and the next call retries; after one success,
        // later calls return the stored object.
        if (mOperationJson == null) {
            mOperationJson = mSyncServer.getDeleteJson(this);
        }
        return mOperationJson;
    }

    public SyncServerAdapter getSyncServer() {
        return mSyncServer;
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public long getETag() {
        return mETag;
    }
}
