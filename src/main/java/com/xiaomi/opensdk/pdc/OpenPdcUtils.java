/*
 * Converts OpenPdcRequest replies into the typed results of each operation. Each result parser
 * checks isSuccess first. On failure it passes the status fields through with empty payloads; on
 * success it reads r.data. Every record object goes through parseSyncRecord, which maps status
 * strings and asset lists. JSONException is logged and rethrown as SyncException, while a
 * SyncException raised inside propagates unchanged.
 */
package com.xiaomi.opensdk.pdc;

import android.util.Log;

import com.xiaomi.opensdk.pdc.asset.AssetUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPdcUtils {
    
    private static final String TAG = "OpenPdcUtils";

    /**
     * status is the only required field. Only "normal" and "deleted" are accepted, and anything
     * else, including a missing status, throws with the record id in the message.
     */
    public static SyncRecord parseSyncRecord(JSONObject recordJson) throws SyncException {
        // A missing eTag becomes NULL_ETAG. A missing id, uniqueKey, parentId or type becomes null.
        long eTag = recordJson.optLong("eTag", Constants.NULL_ETAG);
        String id = recordJson.optString("id", null);
        String uniqueKey = recordJson.optString("uniqueKey", null);
        String parentId = recordJson.optString("parentId", null);
        String type = recordJson.optString("type", null);

        Constants.RecordStatus status;
        String statusString = recordJson.optString("status", null);
        if ("normal".equals(statusString)) {
            status = Constants.RecordStatus.NORMAL;
        } else if ("deleted".equals(statusString)) {
            status = Constants.RecordStatus.DELETED;
        } else {
            throw new SyncException("Unknown status " + statusString + " for " + id);
        }
        
        // contentJson is null when the field is missing or is not a JSON object.
        JSONObject contentJson = recordJson.optJSONObject("contentJson");
        
        // When assetList is present, even as an empty array, it is parsed by AssetUtils using the
        // record type; when it is absent, the record gets a null asset list.
        JSONArray assetList = recordJson.optJSONArray("assetList");
        if (assetList != null) {
            return new SyncRecord(eTag, id, uniqueKey, parentId, type, contentJson, 
                                AssetUtils.parseJSONArrayToEntities(assetList, type), status);
        } else {
            return new SyncRecord(eTag, id, uniqueKey, parentId, type, contentJson, null, status);
        }
    }

    /**
     * On success exactly one of record and conflictRecord is set. For example,
     * {"conflictType":"eTag","conflictRecord":{...}} yields ETAG, a null record and a parsed
     * conflictRecord.
     */
    public static UploadOperation.Result parseUploadResult(OpenPdcRequest.SyncOperationResult r)
            throws SyncException {
        if (r.isSuccess) {
            try {
                Constants.ConflictType conflictType;
                // optString returns "" when the field is missing, so a reply without conflictType
                // ends in the Unknown conflict type exception.
                String conflictTypeString = r.data.optString("conflictType");
                SyncRecord record = null;
                SyncRecord conflictRecord = null;
                if ("none".equals(conflictTypeString)) {
                    conflictType = Constants.ConflictType.NONE;
                } else if ("eTag".equals(conflictTypeString)) {
                    conflictType = Constants.ConflictType.ETAG;
                } else if ("id".equals(conflictTypeString)) {
                    conflictType = Constants.ConflictType.ID;
                } else if ("uniqueKey".equals(conflictTypeString)) {
                    conflictType = Constants.ConflictType.UNIQUE_KEY;
                } else {
                    throw new SyncException("Unknown conflict type " + conflictTypeString);
                }

                if (conflictType == Constants.ConflictType.NONE) {
                    // getJSONObject throws JSONException when the object is missing, and that
                    // becomes a SyncException below.
                    JSONObject recordJson = r.data.getJSONObject("record");
                    record = parseSyncRecord(recordJson);
                } else {
                    JSONObject recordJson = r.data.getJSONObject("conflictRecord");
                    conflictRecord = parseSyncRecord(recordJson);
                }
                
                return new UploadOperation.Result(r.isSuccess, r.description, r.errorType, r.retryTime, r.result, 
                        conflictType, record, conflictRecord);
            } catch (JSONException e) {
                Log.e(TAG, "parseUploadResult error ", e);
                throw new SyncException("parseUploadResult error " + e);
            }
        } else {
            // A failed upload reports no conflict and carries no records.
            return new UploadOperation.Result(r.isSuccess, r.description, r.errorType, r.retryTime, r.result, 
                    Constants.ConflictType.NONE, null, null);
        }
    }

    public static DownloadOperation.Result parseDownloadResult(OpenPdcRequest.SyncOperationResult r)
            throws SyncException {
        if (r.isSuccess) {
            try {
                // The watermark falls back to 0 when absent. syncToken, hasMore and records are
                // required, and a missing one throws.
                long watermark = r.data.optLong("watermark");
                String syncToken = r.data.getString("syncToken");
                boolean hasMore = r.data.getBoolean("hasMore");

                JSONArray recordsJson = r.data.getJSONArray("records");
                ArrayList<SyncRecord> records = new ArrayList<SyncRecord>(recordsJson.length());
                for (int i = 0; i < recordsJson.length(); i++) {
                    JSONObject subRecordJson = recordsJson.getJSONObject(i);
                    SyncRecord record = parseSyncRecord(subRecordJson);
                    records.add(record);
                }

                return new DownloadOperation.Result(r.isSuccess, r.description, r.errorType,
                        r.retryTime, r.result, watermark, syncToken, hasMore, records);
            } catch (JSONException e) {
                Log.e(TAG, "parseDownloadResult error ", e);
                throw new SyncException("parseDownloadResult error " + e);
            }
        } else {
            // A failed download is marked by a watermark of -1, a null syncToken, hasMore false
            // and null records.
            return new DownloadOperation.Result(r.isSuccess, r.description, r.errorType, r.retryTime, 
                    r.result, -1L, null, false, null);
        }
    }
    
    public static FetchRecordOperation.Result parseFetchRecordResult(OpenPdcRequest.SyncOperationResult r) 
            throws SyncException {
        // There is no JSONException handling here, because optJSONObject never throws;
        // parseSyncRecord can still throw SyncException.
        if (r.isSuccess) {
            JSONObject recordJson = r.data.optJSONObject("record");
            SyncRecord record = null;
            if (recordJson != null) {
                record = parseSyncRecord(recordJson);
            }
            return new FetchRecordOperation.Result(r.isSuccess, r.description, r.errorType, r.retryTime, r.result, record);
        } else {
            return new FetchRecordOperation.Result(r.isSuccess, r.description, r.errorType, r.retryTime, r.result, null);
        }
    }
    
    public static FetchChildrenOperation.Result parseFetchChildrenResult(OpenPdcRequest.SyncOperationResult r) 
            throws SyncException {
        // A successful reply with null data falls to the else branch. It yields isSuccess true
        // with a null cursor, hasMore false and null records.
        if (r.isSuccess && r.data != null) {
            try {
                // The cursor is null when absent, which matches fetchChildren leaving the cursor
                // parameter out.
                String cursor = r.data.optString("cursor", null);
                boolean hasMore = r.data.getBoolean("hasMore");
                
                JSONArray recordsJson = r.data.getJSONArray("records");
                ArrayList<SyncRecord> records = new ArrayList<SyncRecord>(recordsJson.length());
                for (int i = 0; i < recordsJson.length(); i++) {
                    JSONObject subRecordJson = recordsJson.getJSONObject(i);
                    SyncRecord record = parseSyncRecord(subRecordJson);
                    records.add(record);
                }
                return new FetchChildrenOperation.Result(r.isSuccess, r.description, 
                        r.errorType, r.retryTime, r.result, cursor, hasMore, records);
            } catch (JSONException e) {
                Log.e(TAG, "FetchChildrenOperation error ", e);
                throw new SyncException("FetchChildrenOperation error " + e);
            }
        } else {
            return new FetchChildrenOperation.Result(r.isSuccess, r.description, 
                    r.errorType, r.retryTime, r.result, null, false, null);
        }
    }
    
    public static FetchRecordsByIndexOperation.Result parseFetchRecordsByIndexResult(OpenPdcRequest.SyncOperationResult r) 
            throws SyncException {
        // Same shape as the children parser. beginKey is optional and is returned as a JSONObject,
        // or null when it is missing or not an object.
        if (r.isSuccess && r.data != null) {
            try {
                boolean hasMore = r.data.getBoolean("hasMore");
                
                JSONArray recordsJson = r.data.getJSONArray("records");
                JSONObject beginKey = r.data.optJSONObject("beginKey");
                ArrayList<SyncRecord> records = new ArrayList<SyncRecord>(recordsJson.length());
                for (int i = 0; i < recordsJson.length(); i++) {
                    JSONObject subRecordJson = recordsJson.getJSONObject(i);
                    SyncRecord record = parseSyncRecord(subRecordJson);
                    records.add(record);
                }
                return new FetchRecordsByIndexOperation.Result(r.isSuccess, r.description, 
                        r.errorType, r.retryTime, r.result, beginKey, hasMore, records);
            } catch (JSONException e) {
                Log.e(TAG, "FetchChildrenOperation error ", e);
                throw new SyncException("FetchChildrenOperation error " + e);
            }
        } else {
            return new FetchRecordsByIndexOperation.Result(r.isSuccess, r.description, 
                    r.errorType, r.retryTime, r.result, null, false, null);
        }
    }
}
