/*
 * Holds one record's identity, version, hierarchy, type, JSON content, assets and status as public
 * final fields set once in the constructor, so a record passes between syncer, operations and
 * client callbacks without setters. The constructor stores the JSONObject and array references as
 * given, so later changes to them show through the record.
 */
package com.xiaomi.opensdk.pdc;

import com.xiaomi.opensdk.pdc.asset.AssetEntity;

import org.json.JSONObject;

/**
 * One record as the client or the server holds it. eTag is -1 for a record not yet created.
 */
public class SyncRecord {
    public final long eTag;
    public final String id;
    public final String uniqueKey;
    public final String parentId;
    public final String type;
    public final JSONObject contentJson;
    public final AssetEntity[] assetEntities;
    public final Constants.RecordStatus status;

    public SyncRecord(long eTag, String id, String uniqueKey, String parentId, String type,
            JSONObject contentJson, AssetEntity[] assetEntities, Constants.RecordStatus status) {
        this.eTag = eTag;
        this.id = id;
        this.uniqueKey = uniqueKey;
        this.parentId = parentId;
        this.type = type;
        this.contentJson = contentJson;
        this.assetEntities = assetEntities;
        this.status = status;
    }

    @Override
    public String toString() {
        // assetEntities are left out of the text; null fields print as null through string
        // concatenation, and contentJson prints in its JSON form.
        return "SyncRecord [eTag=" + eTag + ", id=" + id + ", uniqueKey=" + uniqueKey + ", parentId="
                + parentId + ", type=" + type + ", status=" + status + ", contentJson=" + contentJson + "]";
    }
}
