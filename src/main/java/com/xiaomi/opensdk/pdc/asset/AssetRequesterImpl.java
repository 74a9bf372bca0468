/*
 * Bridges the generic file transfer to the asset server. Each callback calls the matching
 * SyncServerAdapter method with the AssetInfo and checks the AssetResult. On success it reshapes
 * the result's data into the KSS-style JSON map the transfer library expects; otherwise it throws
 * an AssetException carrying the server's description, error type, retriable flag and retry time.
 * Upload replies also write the asset ID, size, upload ID and uploaded flag back into the
 * AssetInfo, which is how AssetFileMaster learns the result.
 */
package com.xiaomi.opensdk.pdc.asset;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.IKssDownloadRequestResult;
import cn.sybedor.android.kss.IKssUploadRequestResult;
import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import com.xiaomi.opensdk.file.sdk.FileDownloadRequestResult;
import com.xiaomi.opensdk.file.sdk.FileUploadRequestResult;
import com.xiaomi.opensdk.file.sdk.OpenRequestor;
import com.xiaomi.opensdk.file.utils.FileSDKUtils;
import com.xiaomi.opensdk.pdc.SyncServerAdapter;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetRequesterImpl implements OpenRequestor<AssetInfo> {

    public static final String TAG = "AssetRequesterImpl";

    @Override
    public IKssUploadRequestResult requestUpload(File uploadFile, AssetInfo remote, UploadFileInfo kssInfo)
            throws KscException, InterruptedException, AssetException {
        SyncServerAdapter adapter = remote.adapter;
        // A missing adapter fails the request without contacting any server.
        if (adapter != null) {
            AssetResult result = adapter.requestUploadAsset(remote, kssInfo);
            // A success with no data is treated as a failure and takes the error branch, using the
            // result's own error fields.
            if (result.isSuccess() && result.data != null) {
                try {
                    JSONObject jsonObj = handleRequestUploadResultJson(result, remote);
                    Map<String, Object> map = FileSDKUtils.contentKssJsonToMap(jsonObj);
                    return new FileUploadRequestResult(map);
                } catch (JSONException e) {
                    // A malformed reply, such as one missing an expected key, surfaces as an
                    // AssetException instead of a JSONException.
                    throw new AssetException("JSONException in requestUpload");
                }
            } else {
                throw new AssetException(result.getDescription(), result.getErrorType(), result.isRetriable(),
                        result.getRetryTime());
            }
        } else {
            throw new AssetException("mSyncServerAdapter null, AssetException in requestUpload");
        }

    }

    @Override
    public void commitUpload(File uploadFile, AssetInfo remote, KssUploadInfo kssInfo)
            throws KscException, InterruptedException, AssetException {
        SyncServerAdapter adapter = remote.adapter;
        if (adapter != null) {
            // The commit returns nothing; its only effect is to update remote's assetID and size
            // from the reply.
            AssetResult result = adapter.commitAsset(remote, kssInfo);
            if (result.isSuccess() && result.data != null) {
                try {
                    handleCommitUploadResultJson(remote, result);
                } catch (JSONException e) {
                    throw new AssetException("JSONException in commitUpload");
                }
            } else {
                throw new AssetException(result.getDescription(), result.getErrorType(), result.isRetriable(),
                        result.getRetryTime());
            }
        } else {
            throw new AssetException("mSyncServerAdapter null, AssetException in commitUpload");
        }
    }

    @Override
    public IKssDownloadRequestResult requestDownload(AssetInfo remote)
            throws KscException, InterruptedException, AssetException {
        SyncServerAdapter adapter = remote.adapter;
        if (adapter != null) {
            AssetResult assetResult = adapter.requestDownload(remote);
            if (assetResult.isSuccess() && assetResult.data != null) {
                try {
                    // A download needs only the kss object nested under storage; nothing is
                    // written back into remote.
                    JSONObject jsonObj = handleRequestDownload(assetResult);
                    Map<String, Object> map = FileSDKUtils.contentKssJsonToMap(jsonObj);
                    return new FileDownloadRequestResult(map);
                } catch (JSONException e) {
                    throw new AssetException("JSONException in requestDownload");
                }
            } else {
                throw new AssetException(assetResult.getDescription(), assetResult.getErrorType(),
                        assetResult.isRetriable(), assetResult.getRetryTime());
            }
        } else {
            throw new AssetException("mSyncServerAdapter null, AssetException in requestDownload");
        }
    }

    /**
     * Handles two reply shapes. If existed is true, the asset ID and size come from assetInfo,
     * uploaded is set, and a stat of FILE_EXISTED is returned instead of storage details; for
     * example, {"existed":true,"assetInfo":{"assetId":"a1","size":42}} gives assetID a1, size 42.
     * If existed is false, storage.uploadId is kept on remote, which is later passed to
     * commitAsset, and storage.kss is returned with stat set to OK.
     */
    private JSONObject handleRequestUploadResultJson(AssetResult result, AssetInfo remote) throws JSONException {
        boolean isExist = result.data.getBoolean(AssetConsts.J_EXIST);
        if (isExist) {
            JSONObject assetInfoJson = result.data.getJSONObject(AssetConsts.J_ASSET_INFO);
            remote.assetID = assetInfoJson.getString(AssetConsts.J_ASSET_ID);
            remote.size = assetInfoJson.getLong(AssetConsts.J_SIZE);
            remote.uploaded = true;
            JSONObject resultJson = new JSONObject();
            resultJson.put("stat", "FILE_EXISTED");
            return resultJson;
        } else {
            JSONObject storageJsonObj = result.data.getJSONObject(AssetConsts.J_STORAGE);
            remote.uploadId = storageJsonObj.getString(AssetConsts.J_UPLOAD_ID);
            JSONObject kssJsonObj = storageJsonObj.getJSONObject(AssetConsts.J_KSS);
            // The kss object is changed in place inside result.data, so the stat key is visible
            // there too afterwards.
            kssJsonObj.put("stat", "OK");
            return kssJsonObj;
        }
    }

    private void handleCommitUploadResultJson(AssetInfo remote, AssetResult result) throws JSONException {
        JSONObject assetInfoJson = result.data.getJSONObject(AssetConsts.J_ASSET_INFO);
        remote.assetID = assetInfoJson.getString(AssetConsts.J_ASSET_ID);
        // The server's size replaces the local file length that AssetFileMaster set.
        remote.size = assetInfoJson.getLong(AssetConsts.J_SIZE);
    }

    private JSONObject handleRequestDownload(AssetResult assetResult) throws JSONException {
        JSONObject storageJsonObj = assetResult.data.getJSONObject(AssetConsts.J_STORAGE);
        return storageJsonObj.getJSONObject(AssetConsts.J_KSS);
    }
}
