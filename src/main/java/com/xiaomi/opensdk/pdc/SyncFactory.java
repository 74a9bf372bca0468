/*
 * Creates sync operations, each given the same SyncServerAdapter. create and fetchRecord build an
 * operation and execute it at once, returning its result. newCreateOp, newUpdateOp and newDeleteOp
 * return an operation that has not run yet, leaving the caller to execute it. Asset arrays are
 * turned into a JSON list before they are passed to create and update operations.
 */
package com.xiaomi.opensdk.pdc;

import com.xiaomi.opensdk.pdc.asset.AssetConsts;
import com.xiaomi.opensdk.pdc.asset.AssetEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds operations against one server adapter. create and fetchRecord also run them.
 */
public class SyncFactory {

    private final SyncServerAdapter mSyncServer;

    public SyncFactory(SyncServerAdapter syncServer) {
        mSyncServer = syncServer;
    }

    public UploadOperation.Result create(String type, String id, String uniqueKey, String parentId,
            JSONObject contentJson) throws SyncException {
        // Creates the record without assets; the null passes through toAssetList unchanged.
        return newCreateOp(type, id, uniqueKey, parentId, contentJson, null).execute();
    }

    public FetchRecordOperation.Result fetchRecord(String id) throws SyncException {
        return new FetchRecordOperation(mSyncServer, id).execute();
    }

    public CreateOperation newCreateOp(String type, String id, String uniqueKey, String parentId,
            JSONObject contentJson, AssetEntity[] assetEntities) {
        return new CreateOperation(mSyncServer, type, id, uniqueKey, parentId, contentJson,
                toAssetList(assetEntities));
    }

    public UpdateOperation newUpdateOp(String type, String id, String uniqueKey, String parentId,
            JSONObject contentJson, long eTag, AssetEntity[] assetEntities) {
        // Only update and delete take an eTag; a create has none.
        return new UpdateOperation(mSyncServer, type, id, uniqueKey, parentId, contentJson, eTag,
                toAssetList(assetEntities));
    }

    public DeleteOperation newDeleteOp(String type, String id, long eTag) {
        // A delete carries only the type, id and eTag, with no content or assets.
        return new DeleteOperation(mSyncServer, type, id, eTag);
    }

    /**
     * [{"assetId":…,"size":…}, …], the form AssetUtils reads back; null stays null.
     */
    private static JSONArray toAssetList(AssetEntity[] assetEntities) {
        if (assetEntities == null) {
            // null means no asset list at all, whereas an empty array gives an empty JSONArray.
            return null;
        }
        JSONArray assetList = new JSONArray();
        try {
            for (AssetEntity entity : assetEntities) {
                // One object per entity, in array order: an entity with assetID "a1" and size 2048
                // becomes an object that maps J_ASSET_ID to "a1" and J_SIZE to 2048.
                assetList.put(new JSONObject().put(AssetConsts.J_ASSET_ID, entity.assetID)
                        .put(AssetConsts.J_SIZE, entity.size));
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so the builder methods need not declare JSONException.
            throw new IllegalStateException(e);
        }
        return assetList;
    }
}
