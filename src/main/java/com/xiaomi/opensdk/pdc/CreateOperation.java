/*
 * Describes one record creation and leaves both sending and serializing to the SyncServerAdapter:
 * execute calls create, and getOperationJson asks getCreateJson once and caches the result. The
 * getters expose the stored fields that the adapter reads to build the request. Only type and
 * content are required; id, unique key, parent id and asset list may be null.
 */
package com.xiaomi.opensdk.pdc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A CreateOperation object represents a creation request which specifies the content and
 * asset list of a new record.
 */
public final class CreateOperation implements UploadOperation {

    private final SyncServerAdapter mSyncServer;

    private final String mType;
    private final String mId;
    private final String mUniqueKey;
    private final String mParentId;
    private final JSONObject mContentJson;
    private final JSONArray mAssetList;

    /**
     * Lazily filled cache that stays null until getOperationJson first returns successfully.
     */
    private JSONObject mOperationJson = null;

    public CreateOperation(SyncServerAdapter syncServer,
                           String type, String id, String uniqueKey, String parentId,
                           JSONObject contentJson) {
        // Convenience form for a record without assets; it passes a null asset list.
        this(syncServer, type, id, uniqueKey, parentId, contentJson, null);
    }

    public CreateOperation(SyncServerAdapter syncServer,
                           String type, String id, String uniqueKey, String parentId,
                           JSONObject contentJson, JSONArray assetList) {
        // Only the adapter, type and content are checked, so id, unique key, parent id and asset
        // list may be null.
        if (syncServer == null || type == null || contentJson == null) {
            throw new IllegalArgumentException("null parameters");
        }

        mSyncServer = syncServer;

        mType = type;
        mId = id;
        mUniqueKey = uniqueKey;
        mParentId = parentId;
        mContentJson = contentJson;
        mAssetList = assetList;
    }

    @Override
    public UploadOperation.Result execute() throws SyncException {
        return mSyncServer.create(this);
    }

    @Override
    public JSONObject getOperationJson() throws SyncException {
        // If getCreateJson throws, the cache stays null and the next call tries again; once set,
        // later calls return the same object without asking the adapter.
        if (mOperationJson == null) {
            mOperationJson = mSyncServer.getCreateJson(this);
        }
        return mOperationJson;
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public String getUniqueKey() {
        return mUniqueKey;
    }

    public String getParentId() {
        return mParentId;
    }

    public JSONObject getContentJson() {
        return mContentJson;
    }

    public JSONArray getAssetList() {
        return mAssetList;
    }
}
