/*
 * Holds one update request: type, id, optional unique key and parent, content JSON, eTag and
 * optional asset list, all set in the constructor and never changed. execute passes the operation
 * to the adapter's update. getOperationJson asks the adapter for the request JSON on first use and
 * caches it.
 */
package com.xiaomi.opensdk.pdc;

import org.json.JSONArray;
import org.json.JSONObject;

final public class UpdateOperation implements UploadOperation {

    private final SyncServerAdapter mSyncServer;

    private final String mType;
    private final String mId;
    private final String mUniqueKey;
    private final String mParentId;
    private final JSONObject mContentJson;
    private final JSONArray mAssetList;
    private final long mETag;

    /**
     * Null until the first getOperationJson call, then holds the JSON built by the adapter.
     */
    private JSONObject mOperationJson = null;

    public UpdateOperation(SyncServerAdapter syncServer, String type, String id,
                           String uniqueKey, String parentId, JSONObject contentJson, long eTag) {
        // Leaves the asset list null for updates that carry no assets.
        this(syncServer, type, id, uniqueKey, parentId, contentJson, eTag, null);
    }

    public UpdateOperation(SyncServerAdapter syncServer, String type, String id,
            String uniqueKey, String parentId, JSONObject contentJson,
            long eTag, JSONArray assetList) {

        // Type, id and content are required. Only NULL_ETAG, the create marker, is rejected here,
        // so 0 and other negative values pass.
        if (syncServer == null || type == null || id == null || contentJson == null || eTag == Constants.NULL_ETAG)
            throw new IllegalArgumentException("null parameters");

        mSyncServer = syncServer;
        mType = type;
        mId = id;
        mUniqueKey = uniqueKey;
        mParentId = parentId;
        mContentJson = contentJson;
        mETag = eTag;
        mAssetList = assetList;
    }

    /**
     * Sends this update through the server adapter.
     * 
     * @see SyncServerAdapter
     */
    public UploadOperation.Result execute() throws SyncException {
        return mSyncServer.update(this);
    }

    public JSONObject getOperationJson() throws SyncException {
        // Built once: later calls return the same cached object without calling the adapter again.
        if (mOperationJson == null) {
            mOperationJson = mSyncServer.getUpdateJson(this);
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

    /**
     * The version the update is sent against. PdcSyncer passes the local record's eTag, which is
     * above 0 on this path.
     */
    public long getETag() {
        return mETag;
    }

    public JSONArray getAssetList() {
        return mAssetList;
    }
}
