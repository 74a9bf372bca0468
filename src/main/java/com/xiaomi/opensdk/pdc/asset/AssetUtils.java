/*
 * Turns a JSON array of asset objects into AssetEntity values, tagging each one with the given
 * type.
 */
package com.xiaomi.opensdk.pdc.asset;

import com.xiaomi.opensdk.pdc.SyncException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetUtils {
    public static AssetEntity[] parseJSONArrayToEntities(JSONArray array, String type)
            throws SyncException {
        // Output keeps the array's order, and an empty array gives an empty result. For example,
        // [{"assetId":"x","size":5}] with type "img" gives one entity with type img, assetID x and
        // size 5. Any missing or wrong-typed field aborts the whole parse with SyncException, so
        // no partial array is returned.
        int length = array.length();
        AssetEntity[] entities = new AssetEntity[length];
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                entities[i] = new AssetEntity(type, jsonObject.getString(AssetConsts.J_ASSET_ID),
                        jsonObject.getLong(AssetConsts.J_SIZE));
            } catch (JSONException e) {
                throw new SyncException("AssetUtils parseJSONArrayToEntities() JSONException");
            }
        }
        return entities;
    }
}
