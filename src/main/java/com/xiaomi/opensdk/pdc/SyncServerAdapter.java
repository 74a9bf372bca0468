/*
 * Declares the server calls that operations rely on. The get*Json methods build the request body
 * for one operation, and create, update, delete, download, the fetch methods and batchUpload carry
 * out the call and return a Result. The last three methods handle asset upload, commit and
 * download requests.
 */
package com.xiaomi.opensdk.pdc;

import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import com.xiaomi.opensdk.pdc.asset.AssetException;
import com.xiaomi.opensdk.pdc.asset.AssetInfo;
import com.xiaomi.opensdk.pdc.asset.AssetResult;

import org.json.JSONObject;

/**
 * <p>
 * An interface to the Pdc Server
 * </p>
 */
public interface SyncServerAdapter {

    /**
     * PdcSyncer uses these two ids to key the sync token and watermark it stores for each app and
     * space.
     */
    String getAppId();

    String getSpaceId();

    JSONObject getCreateJson(CreateOperation op) throws SyncException;

    JSONObject getUpdateJson(UpdateOperation op) throws SyncException;

    JSONObject getDeleteJson(DeleteOperation op) throws SyncException;

    UploadOperation.Result create(CreateOperation op) throws SyncException;

    UploadOperation.Result update(UpdateOperation op) throws SyncException;

    UploadOperation.Result delete(DeleteOperation op) throws SyncException;

    DownloadOperation.Result download(DownloadOperation op) throws SyncException;

    FetchRecordOperation.Result fetchRecord(FetchRecordOperation op) throws SyncException;

    FetchChildrenOperation.Result fetchChildren(FetchChildrenOperation op)
            throws SyncException;

    FetchRecordsByIndexOperation.Result fetchRecordsByIndex(FetchRecordsByIndexOperation op)
            throws SyncException;

    /**
     * PdcSyncer reads the sub results by index, matching the i-th sub result to the i-th operation
     * added to the batch.
     */
    BatchUploadOperation.Result batchUpload(BatchUploadOperation op)
            throws SyncException;

    AssetResult requestUploadAsset(AssetInfo assetInfo, UploadFileInfo request) throws AssetException;

    AssetResult commitAsset(AssetInfo assetInfo, KssUploadInfo commit) throws AssetException;

    AssetResult requestDownload(AssetInfo assetInfo) throws AssetException;
}
