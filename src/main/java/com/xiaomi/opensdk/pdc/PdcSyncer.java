/*
 * Runs client-driven upload and download passes against a SyncServerAdapter, each gated by a
 * per-day call quota kept in the default SharedPreferences. upload pulls local records one at a
 * time, turns each into a create, update or delete by its eTag and status, and commits them in
 * batches of at most batchSize. Per-record results go back through UploadClient callbacks, and
 * records to resend are carried into the next batch. download pages through server changes from
 * the stored sync token and saves the new token after each page. Both paths bracket their work
 * with begin and end callbacks, stop on thread interruption and retry transient failures on a
 * fixed interval schedule.
 */
package com.xiaomi.opensdk.pdc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.opensdk.pdc.asset.AssetEntity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class PdcSyncer {

    /**
     * Callbacks for one upload pass. getNextLocalRecord returns null to end the pass.
     * onUploadConflict and onInvalidRecord return a replacement record to resend, or null to drop
     * it. Returning false from onBeginUpload skips the pass.
     */
    public static interface UploadClient {
        boolean onBeginUpload();

        void onEndUpload();

        Pair<Long, SyncRecord> getNextLocalRecord();

        void onRecordUploaded(Long localId, SyncRecord localRecord, SyncRecord serverRecord);

        SyncRecord onUploadConflict(Long localId, Constants.ConflictType conflictType, SyncRecord localRecord,
                SyncRecord serverRecord);

        SyncRecord onInvalidRecord(Long localId, SyncRecord localRecord, Constants.ErrorType errorType);

        void onServiceUnavailable(long retryAfterMills);
    }

    /**
     * Callbacks for one download pass. onResync is called before the stored sync token is cleared,
     * and returning false from onBeginDownload skips the pass.
     */
    public static interface DownloadClient {
        boolean onBeginDownload();

        void onEndDownload();

        void onResync();

        void onRecordDownloaded(SyncRecord record);

        void onServiceUnavailable(long retryAfterMills);
    }

    public static SyncRecord newSyncRecordForCreate(String id, String uniqueKey, String parentId, String type,
            JSONObject contentJson, AssetEntity[] assetEntities) {
        // NULL_ETAG marks a create, because createUploadOp sends any record with eTag <= 0 as a
        // create.
        return new SyncRecord(Constants.NULL_ETAG, id, uniqueKey, parentId, type, contentJson, assetEntities,
                Constants.RecordStatus.NORMAL);
    }

    /**
     * The eTag must be above 0 for createUploadOp to treat this record as an update, because eTag
     * <= 0 is sent as a create.
     */
    public static SyncRecord newSyncRecordForUpdate(long eTag, String id, String uniqueKey, String parentId,
            String type, JSONObject contentJson, AssetEntity[] assetEntities) {
        return new SyncRecord(eTag, id, uniqueKey, parentId, type, contentJson, assetEntities,
                Constants.RecordStatus.NORMAL);
    }

    /**
     * This matches what createUploadOp needs for a delete: DELETED status and no data fields. The
     * eTag must be above 0, or the record is taken as a create and rejected for not being NORMAL.
     */
    public static SyncRecord newSyncRecordForDelete(long eTag, String id, String type) {
        return new SyncRecord(eTag, id, null, null, type, null, null, Constants.RecordStatus.DELETED);
    }

    public static class SyncRecordBuilder {
        private long eTag;
        private String id;
        private String uniqueKey;
        private String parentId;
        private String type;
        private JSONObject contentJson;
        private AssetEntity[] assetEntities;
        private Constants.RecordStatus status;

        /**
         * Copies field values, so the contentJson object and the asset array are shared with the
         * source record.
         */
        public static SyncRecordBuilder buildFrom(SyncRecord s) {
            SyncRecordBuilder d = new SyncRecordBuilder();
            d.eTag = s.eTag;
            d.id = s.id;
            d.uniqueKey = s.uniqueKey;
            d.parentId = s.parentId;
            d.type = s.type;
            d.contentJson = s.contentJson;
            d.assetEntities = s.assetEntities;
            d.status = s.status;
            return d;
        }

        public SyncRecordBuilder setETag(long eTag) {
            this.eTag = eTag;
            return this;
        }

        public SyncRecordBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public SyncRecordBuilder setUniqueKey(String uniqueKey) {
            this.uniqueKey = uniqueKey;
            return this;
        }

        public SyncRecordBuilder setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public SyncRecordBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public SyncRecordBuilder setContentJson(JSONObject contentJson) {
            this.contentJson = contentJson;
            return this;
        }

        public SyncRecordBuilder setAssetEntities(AssetEntity[] assetEntities) {
            this.assetEntities = assetEntities;
            return this;
        }

        public SyncRecordBuilder setStatus(Constants.RecordStatus status) {
            this.status = status;
            return this;
        }

        public SyncRecord build() {
            return new SyncRecord(eTag, id, uniqueKey, parentId, type, contentJson, assetEntities, status);
        }
    }

    private static final String TAG = "PdcSyncer";

    private Context mContext;
    private final static int MAX_BATCH_SIZE = 10;
    /**
     * The array length sets the number of attempts, and each entry is the sleep in milliseconds
     * after that attempt. A batch failing retriably three times sleeps 5 s, 10 s and 10 s, 25 s in
     * all, before onServiceUnavailable.
     */
    private final static int[] RETRY_INTERVALS = { 5 * 1000, 10 * 1000, 10 * 1000 };

    /**
     * Keys get appId + "_" + spaceId appended, so each app and space pair keeps its own token and
     * watermark.
     */
    private static final String PREF_KEY_PDC_SYNCTOKEN = "pdc_syncToken_";
    private static final String PREF_KEY_PDC_WATERMARK = "pdc_watermark_";

    private final SharedPreferences mPrefs;

    public PdcSyncer(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Three parallel lists: position i in localRecords and localIds belongs to the i-th operation
     * added to batchOp, and commitBatch matches the i-th sub result to them.
     */
    private static class Batch {
        public BatchUploadOperation batchOp;
        public ArrayList<SyncRecord> localRecords;
        public ArrayList<Long> localIds;

        public Batch(SyncServerAdapter syncServer, int batchSize) {
            batchOp = new BatchUploadOperation(syncServer);
            localRecords = new ArrayList<SyncRecord>(batchSize);
            localIds = new ArrayList<Long>(batchSize);
        }
    }

    /**
     * Quota names and daily limits: at most 1000 upload and 1000 download passes start per day.
     */
    private static final String QN_UPLOAD = "upload";
    private static final int QT_UPLOAD = 1000;

    private static final String QN_DOWNLOAD = "download";
    private static final int QT_DOWNLOAD = 1000;

    /**
     * Return false if service failed (but partial success may happen)
     * 
     * @param syncServer
     * @param uploadClient
     */
    public boolean upload(SyncServerAdapter syncServer, UploadClient uploadClient) {
        return upload(syncServer, MAX_BATCH_SIZE, uploadClient);
    }

    /**
     * Return false if service failed (but partial success may happen)
     */
    @SuppressLint("NewApi")
    public boolean upload(SyncServerAdapter syncServer, int batchSize, UploadClient uploadClient) {
        // The quota count is stored before onBeginUpload, so a pass the client declines still uses
        // up one unit.
        if (!ensureQuotaNotExceeded(QN_UPLOAD, QT_UPLOAD)) {
            return false;
        }

        if (batchSize > MAX_BATCH_SIZE) {
            throw new IllegalArgumentException("batch size cannot exceed " + MAX_BATCH_SIZE);
        }

        // Records which have been reported to client via onUploadConflict()
        // or onInvalidRecord(), used to detect a callback returning the same
        // record again.
        HashSet<SyncRecord> badRecords = new HashSet<SyncRecord>();

        //
        // begin upload
        //
        if (!uploadClient.onBeginUpload()) {
            return false;
        }

        try {
            //
            // run loop
            //
            Batch batch = new Batch(syncServer, batchSize);
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                //
                // get next record
                //
                Pair<Long, SyncRecord> ret = uploadClient.getNextLocalRecord();
                if (ret == null) {
                    break;
                }
                Long localId = ret.first;
                SyncRecord localRecord = ret.second;

                //
                // add to batch
                //
                UploadOperation op = createUploadOp(syncServer, localRecord);
                batch.batchOp.add(op);
                batch.localRecords.add(localRecord);
                batch.localIds.add(localId);
                // A loop rather than an if: commitBatch refills the batch with retry records,
                // which may still reach batchSize. Example with batchSize 10: if 1 of 10 uploads
                // and 9 come back to resend, the batch holds 9, the loop ends and more records can
                // be added.
                while (batch.batchOp.size() >= batchSize) {
                    if (!commitBatch(syncServer, uploadClient, batch, batchSize, badRecords)) {
                        return false;
                    }
                }
            }

            //
            // commit last (not full) batch
            //
            while (!batch.batchOp.isEmpty()) {
                if (!commitBatch(syncServer, uploadClient, batch, batchSize, badRecords)) {
                    return false;
                }
            }

            // Reached only when every batch, retry batches included, was committed without a
            // failed commitBatch.
            return true;
        } finally {
            // notify end upload even when interrupted
            uploadClient.onEndUpload();
        }
    }

    /**
     * Chooses the operation from the record: eTag <= 0 makes a create (type required, status
     * NORMAL); otherwise DELETED makes a delete (type and id required, no data fields); anything
     * else makes an update (type and id required). Invalid records throw IllegalStateException.
     */
    private UploadOperation createUploadOp(SyncServerAdapter syncServer, SyncRecord localRecord) {
        SyncFactory syncFactory = new SyncFactory(syncServer);
        if (localRecord.eTag <= 0) {
            // create
            if (localRecord.type == null) {
                throw new IllegalStateException("type is required for create");
            }
            if (localRecord.status != Constants.RecordStatus.NORMAL) {
                throw new IllegalStateException("Cannot create a deleted record");
            }
            return syncFactory.newCreateOp(localRecord.type, localRecord.id, localRecord.uniqueKey,
                    localRecord.parentId, localRecord.contentJson, localRecord.assetEntities);

        } else if (localRecord.status == Constants.RecordStatus.DELETED) {
            // delete
            if (localRecord.type == null) {
                throw new IllegalStateException("type is required for delete");
            }
            if (localRecord.id == null) {
                throw new IllegalStateException("id is required for delete");
            }
            // A delete carries only type, id and eTag, so any data field set on it is refused.
            if (localRecord.uniqueKey == null && localRecord.assetEntities == null
                    && localRecord.contentJson == null && localRecord.parentId == null) {
                // do nothing
            } else {
                throw new IllegalStateException("do not set data fields for delete");
            }
            return syncFactory.newDeleteOp(localRecord.type, localRecord.id, localRecord.eTag);

        } else {
            // update
            if (localRecord.type == null) {
                throw new IllegalStateException("type is required for update");
            }
            if (localRecord.id == null) {
                throw new IllegalStateException("id is required for update");
            }
            return syncFactory.newUpdateOp(localRecord.type, localRecord.id, localRecord.uniqueKey,
                    localRecord.parentId, localRecord.contentJson, localRecord.eTag, localRecord.assetEntities);
        }
    }

    /**
     * Returns true once the batch is settled and batch has been refilled with records to resend,
     * possibly none. Returns false on auth failure, a non-retriable batch failure, exhausted
     * retries, SyncException or interruption.
     */
    private boolean commitBatch(SyncServerAdapter syncServer, UploadClient uploadClient, Batch batch, int batchSize,
            HashSet<SyncRecord> badRecords) {
        try {
            BatchUploadOperation.Result br = null;
            long retryTime = 0;
            for (int retryIndex = 0; retryIndex < RETRY_INTERVALS.length; retryIndex++) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                //
                // service call
                //
                br = batch.batchOp.execute();

                //
                // process results
                //
                if (br.isSuccess()) {
                    Batch retryBatch = new Batch(syncServer, batchSize);
                    int sysRetryCount = 0;
                    // Sub results are read in the order operations were added, so index i selects
                    // the matching local id and record.
                    for (int i = 0; i < br.getSubResultCount(); i++) {
                        UploadOperation.Result sr = br.getSubResultAt(i);
                        SyncRecord retryRecord = null;
                        if (sr.isSuccess()) {
                            if (sr.getConflictType() == Constants.ConflictType.NONE) {
                                uploadClient.onRecordUploaded(batch.localIds.get(i), batch.localRecords.get(i),
                                        sr.getRecord());

                            } else {
                                badRecords.add(batch.localRecords.get(i));
                                retryRecord = uploadClient.onUploadConflict(batch.localIds.get(i),
                                        sr.getConflictType(), batch.localRecords.get(i), sr.getConflictRecord());

                                // Report repetitive record
                                if (badRecords.contains(retryRecord)) {
                                    Log.wtf(TAG, "onUploadConflict: Repetitive bad record");
                                }
                            }

                        } else if (sr.isRetriable()) {
                            retryRecord = batch.localRecords.get(i);
                            sysRetryCount += 1;
                            retryTime = sr.getRetryTime();

                        } else if (isInvalidRecord(sr.getErrorType())) {
                            badRecords.add(batch.localRecords.get(i));
                            retryRecord = uploadClient.onInvalidRecord(batch.localIds.get(i), batch.localRecords.get(i),
                                    sr.getErrorType());

                            // Report repetitive record
                            if (badRecords.contains(retryRecord)) {
                                Log.wtf(TAG, "onUploadConflict: Repetitive bad record");
                            }
                        } else if (sr.getErrorType() == Constants.ErrorType.AUTH_FAILED) {
                            return false;
                        }

                        // Add to retry batch or not
                        if (retryRecord != null) {
                            retryBatch.batchOp.add(createUploadOp(syncServer, retryRecord));
                            retryBatch.localRecords.add(retryRecord);
                            retryBatch.localIds.add(batch.localIds.get(i));
                        }
                    }

                    // Only when every sub result was retriable is the same batch sent again after
                    // a sleep. Example: 3 operations all retriable gives 3 == 3, sleep 5 s and
                    // retry; 1 success and 2 retriable gives 2 != 3, and the 2 become the new
                    // batch. An empty sub result list also counts as all retriable.
                    if (sysRetryCount != br.getSubResultCount()) {
                        // Has partial success result, this batchUpload finished.
                        batch.batchOp = retryBatch.batchOp;
                        batch.localRecords = retryBatch.localRecords;
                        batch.localIds = retryBatch.localIds;
                        return true;
                    }

                    // retryBatch is discarded here, and the next attempt executes the original
                    // batch operation again.
                    Thread.sleep(RETRY_INTERVALS[retryIndex]);
                    continue;
                } else if (!br.isRetriable()) {
                    return false;
                }
                retryTime = br.getRetryTime();
                Thread.sleep(RETRY_INTERVALS[retryIndex]);
            }
            // Reached only after every attempt failed retriably. retryTime is whichever value the
            // last response set.
            uploadClient.onServiceUnavailable(retryTime);
            return false;
        } catch (SyncException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean download(SyncServerAdapter syncServer, DownloadClient downloadClient) {
        // As in upload, the quota is used up before the client is asked to begin.
        if (!ensureQuotaNotExceeded(QN_DOWNLOAD, QT_DOWNLOAD)) {
            return false;
        }

        if (!downloadClient.onBeginDownload()) {
            return false;
        }

        try {
            DownloadOperation.Result result = null;
            // Null when no token has been saved for this app and space, or after clearSyncToken.
            String syncToken = getSyncToken(syncServer.getAppId(), syncServer.getSpaceId());

            @SuppressWarnings("unused")
            long watermark = getWatermark(syncServer.getAppId(), syncServer.getSpaceId());
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                //
                // service call
                //
                for (int retryIndex = 0; retryIndex < RETRY_INTERVALS.length; retryIndex++) {
                    result = new DownloadOperation(syncServer, syncToken).execute();
                    if (!result.isSuccess()) {
                        if (result.isRetriable()) {
                            Thread.sleep(RETRY_INTERVALS[retryIndex]);
                            continue;
                        } else if (!shouldResync(result.getErrorType())) {
                            // NEED_RESYNC goes on to the resync below.
                            return false;
                        }
                    }
                    // success or NEED_RESYNC, break
                    break;
                }
                if (!result.isSuccess() && result.isRetriable()) {
                    // The retries of this page are used up.
                    downloadClient.onServiceUnavailable(result.getRetryTime());
                    return false;
                }

                //
                // process results
                //
                if (result.isSuccess()) {
                    for (int i = 0; i < result.getRecordCount(); i++) {
                        downloadClient.onRecordDownloaded(result.getRecordAt(i));
                    }
                    // The token and watermark are saved after each page, so a pass stopped part
                    // way resumes from the last finished page.
                    syncToken = result.getSyncToken();
                    watermark = result.getWatermark();
                    saveSyncToken(syncServer.getAppId(), syncServer.getSpaceId(), syncToken, watermark);

                } else {
                    if (shouldResync(result.getErrorType())) {
                        downloadClient.onResync();
                        // Clearing the stored token makes the next download pass start again from
                        // a null token.
                        clearSyncToken(syncServer.getAppId(), syncServer.getSpaceId());
                    }
                }

                // hasMore is checked after a resync result as well as after a page of records.
                if (!result.hasMore()) {
                    break;
                }
            }

            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (SyncException e) {
            return false;
        }

        finally {
            downloadClient.onEndDownload();
        }
    }

    /**
     * Removes both the token and the watermark for this app and space, so getSyncToken then
     * returns null and getWatermark -1.
     */
    public void clearSyncToken(String appId, String spaceId) {
        mPrefs.edit().remove(PREF_KEY_PDC_SYNCTOKEN + appId + "_" + spaceId)
                .remove(PREF_KEY_PDC_WATERMARK + appId + "_" + spaceId).commit();
    }

    private void saveSyncToken(String appId, String spaceId, String syncToken, long watermark) {
        mPrefs.edit().putString(PREF_KEY_PDC_SYNCTOKEN + appId + "_" + spaceId, syncToken)
                .putLong(PREF_KEY_PDC_WATERMARK + appId + "_" + spaceId, watermark).commit();
    }

    private String getSyncToken(String appId, String spaceId) {
        return mPrefs.getString(PREF_KEY_PDC_SYNCTOKEN + appId + "_" + spaceId, null);
    }

    private long getWatermark(String appId, String spaceId) {
        return mPrefs.getLong(PREF_KEY_PDC_WATERMARK + appId + "_" + spaceId, -1);
    }

    private static final String PREF_KEY_QUOTA_DAY = "pdc_quota_day";
    private static final String PREF_KEY_QUOTA_COUNT = "pdc_quota_count";

    /**
     * Counts calls per quota name per day, where the day number is epoch milliseconds divided by
     * 86,400,000. A new day resets the count to 1. With limit 1000 and 1000 already stored, count
     * becomes 1001 and returns false without writing, so every later call that day is refused.
     */
    private boolean ensureQuotaNotExceeded(String quotaName, int limit) {
        String prefQuotaCount = PREF_KEY_QUOTA_COUNT + quotaName;
        String prefQuotaDay = PREF_KEY_QUOTA_DAY + quotaName;

        long lastDay = mPrefs.getLong(prefQuotaDay, 0);
        long today = System.currentTimeMillis() / (86400 * 1000);

        int count = 0;
        if (today == lastDay) {
            count = mPrefs.getInt(prefQuotaCount, 0);
        }
        count += 1;

        if (count > limit) {
            Log.wtf(TAG, "quota " + quotaName + "exceeds limit " + limit);
            return false;
        } else {
            mPrefs.edit().putLong(prefQuotaDay, today).putInt(prefQuotaCount, count).commit();
            return true;
        }
    }

    public boolean shouldResync(Constants.ErrorType errorType) {
        return errorType == Constants.ErrorType.NEED_RESYNC;
    }

    /**
     * An UNRETRIABLE_ERROR sub result counts as an invalid record and goes to onInvalidRecord.
     */
    public boolean isInvalidRecord(Constants.ErrorType errorType) {
        return errorType == Constants.ErrorType.UNRETRIABLE_ERROR;
    }
}
