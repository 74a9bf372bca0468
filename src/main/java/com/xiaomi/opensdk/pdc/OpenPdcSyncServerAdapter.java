/*
 * Turns sync, fetch and asset operations into HTTP requests, sends each through
 * OpenPdcRequest.request and converts the reply into a typed result with OpenPdcUtils. Every
 * request carries the clientId and token as parameters. Each request targets a path under
 * /mic/open/pdc/apps/{appId}/spaces/{spaceId}, with every path segment URL-encoded. An Environment
 * is passed along with every request; when it is null, the built-in default host is used.
 * DefaultEnvironment keeps the host in device settings and builds the user agent once, then caches
 * it. Batch uploads are sent as one request per sub-operation, because the batch JSON builders
 * throw instead of returning.
 */
package com.xiaomi.opensdk.pdc;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import com.xiaomi.opensdk.pdc.asset.AssetException;
import com.xiaomi.opensdk.pdc.asset.AssetInfo;
import com.xiaomi.opensdk.pdc.asset.AssetResult;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPdcSyncServerAdapter implements SyncServerAdapter {
    /**
     * Environment backed by an Android Context. The host lives in Settings.System under
     * OPEN_PDC_HOST_KEY rather than in this object, so a value written by setHost is seen by
     * getHost on any instance, even after a restart.
     */
    public static class DefaultEnvironment implements Environment {
        private static final String OPEN_PDC_HOST_KEY = "com.xiaomi.opensdk.pdc.host";
        private final Context mContext;
        /**
         * Built lazily by getUserAgent and cached; it stays null until the first call.
         */
        private String mUserAgent;
        
        public DefaultEnvironment(Context context) {
            mContext = context;
        }
        
        @Override
        public String getHost() {
            // The setting is null until something has been stored under the key, and in that case
            // the built-in default host is returned.
            String result = Settings.System.getString(mContext.getContentResolver(), OPEN_PDC_HOST_KEY);
            if (result == null) {
                result = "micpdc.openapi.xiaomi.net";
            }
            return result;
        }
        
        @Override
        public void setHost(String host) {
            // Writes straight to system settings, so the next getHost call on any instance returns
            // this value.
            Settings.System.putString(mContext.getContentResolver(), OPEN_PDC_HOST_KEY, host);
        }
        
        @Override
        public String getUserCountry() {
            // The country of the default locale, such as "US" for en_US. It can be empty when the
            // locale has no country part.
            return Locale.getDefault().getCountry();
        }
        
        /**
         * The result is the model, a semicolon, the fixed OS tag and the incremental build string,
         * with " ALPHA" added when the reflected flag reads true. For example, model M1 and
         * incremental 7.1 give "M1; <tag>/7.1". The result is computed once and reused.
         */
        public String getUserAgent() {
            if (mUserAgent == null) {
                StringBuilder sb = new StringBuilder().append(Build.MODEL);
                sb.append("; MIUI/").append(Build.VERSION.INCREMENTAL);
                try {
                    // Only MIUI builds expose this flag
                    Class<?> buildClass = Class.forName("miui.os.Build");
                    // getField finds only public fields, including inherited ones. get(null) works
                    // because the field is read as a static field.
                    Field isAlphaField = buildClass.getField("IS_ALPHA_BUILD");
                    boolean isAlphaBuild = (Boolean)isAlphaField.get(null);
                    if (isAlphaBuild) {
                        sb.append(' ').append("ALPHA");
                    }
                } catch (ClassNotFoundException e) {
                    Log.d(TAG, "Not in MIUI in getUserAgent");
                } catch (NoSuchFieldException e) {
                    Log.d(TAG, "Not in MIUI in getUserAgent");
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "Not in MIUI in getUserAgent");
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "Not in MIUI in getUserAgent");
                }
               
                // Cached, so the reflection runs at most once per environment that completes this
                // block.
                mUserAgent = sb.toString();
            }
            return mUserAgent;
        }
    }

    /**
     * Supplies the per-device values the adapter needs. The adapter itself only calls getHost, and
     * hands the whole object to OpenPdcRequest with each request.
     */
    public interface Environment {
        String getHost();
        void setHost(String host);
        String getUserCountry();
        String getUserAgent();
    }
    
    private static final String TAG = "OpenPdcSyncServerAdapter";

    /**
     * May be null. getFullHost then uses the built-in host, and null is what gets passed to
     * OpenPdcRequest.
     */
    private final Environment mEnvironment;

    private final String mClientId;
    private final String mToken;
    private final String mAppId;
    private final String mSpaceId;
    
    /**
     * The credentials and ids are stored as given. The app and space ids form the first two path
     * segments of every request URL.
     */
    public OpenPdcSyncServerAdapter(Environment environment, String clientId, String token, String appId, String spaceId) {
        mEnvironment = environment;
        mClientId = clientId;
        mToken = token;
        mAppId = appId;
        mSpaceId = spaceId;
    }

    @Override
    public String getAppId() {
        return mAppId;
    }
    
    @Override
    public String getSpaceId() {
        return mSpaceId;
    }

    private String getFullHost() {
        return "https://" + 
                (mEnvironment == null ? "micpdc.openapi.xiaomi.net" : mEnvironment.getHost());
    }

    /**
     * POSTs to the records collection. The new record's id, if any, travels only in the body;
     * update and delete put it in the path instead.
     */
    @Override
    public UploadOperation.Result create(CreateOperation operation) throws SyncException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);
        
        String url = getFullHost() + getCreateRequestPath();
        
        OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "POST",
                params, null, getCreateBodyJson(operation).toString());
        return OpenPdcUtils.parseUploadResult(r);
    }
    
    /**
     * The one-argument URLEncoder.encode uses the platform default charset and form encoding, so a
     * space id of "a b" becomes "a+b" in the path.
     */
    private String getCreateRequestPath() {
        return String.format("/mic/open/pdc/apps/%s/spaces/%s/records", 
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));
    }
    
    /**
     * Builds {"record": {...}}. type and contentJson are always put, while putOpt leaves out id,
     * uniqueKey and parentId when they are null. assetList is included only when it is non-null
     * and non-empty, and status is always "normal".
     */
    private JSONObject getCreateBodyJson(CreateOperation operation) throws SyncException {
        try {
            JSONObject recordJson = new JSONObject();
            
            recordJson.put("type", operation.getType());
            recordJson.putOpt("id", operation.getId());
            recordJson.putOpt("uniqueKey", operation.getUniqueKey());
            recordJson.putOpt("parentId", operation.getParentId());
            recordJson.put("contentJson", operation.getContentJson());
            if (operation.getAssetList() != null && operation.getAssetList().length() != 0) {
                recordJson.put("assetList", operation.getAssetList());
            }
            recordJson.put("status", "normal");

            JSONObject bodyJson = new JSONObject();
            bodyJson.put("record", recordJson);
            return bodyJson;
        } catch (JSONException e) {
            Log.e(TAG, "getCreateRecordJson error", e);
            throw new SyncException("getCreateRecordJson error");
        }
    }

    /**
     * Sends a DELETE with no body. The eTag and type go as request parameters, and the record id
     * is in the path.
     */
    @Override
    public UploadOperation.Result delete(DeleteOperation operation) throws SyncException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);
        // The eTag is sent as a decimal string, so 42 becomes "42".
        params.put("eTag", Long.toString(operation.getETag()));
        params.put("type", operation.getType());

        String url = getFullHost() + getDeleteRequestPath(operation);
        
        OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "DELETE",
                params, null, null);
        return OpenPdcUtils.parseUploadResult(r);
    }
    
    private String getDeleteRequestPath(DeleteOperation operation) {
        return String.format("/mic/open/pdc/apps/%s/spaces/%s/records/%s",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId), URLEncoder.encode(operation.getId()));
    }

    private JSONObject getDeleteBodyJson(DeleteOperation operation) throws SyncException {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("eTag", operation.getETag());            
            bodyJson.putOpt("type", operation.getType());
            return bodyJson;
        } catch (JSONException e) {
            Log.e(TAG, "getCreateRecordJson error", e);
            throw new SyncException("getCreateRecordJson error");
        }
    }

    /**
     * PUTs to the record's own path. The body holds the eTag at the top level next to the record,
     * and the id also appears inside the record.
     */
    @Override
    public UploadOperation.Result update(UpdateOperation operation) throws SyncException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);
        
        String url = getFullHost() + getUpdateRequestPath(operation);
        
        OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "PUT",
                params, null, getUpdateBodyJson(operation).toString());
        return OpenPdcUtils.parseUploadResult(r);
    }
    
    private String getUpdateRequestPath(UpdateOperation operation) {
        return String.format("/mic/open/pdc/apps/%s/spaces/%s/records/%s", 
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId), URLEncoder.encode(operation.getId()));
    }

    private JSONObject getUpdateBodyJson(UpdateOperation operation) throws SyncException {
        try {
            JSONObject recordJson = new JSONObject();
            
            recordJson.put("type", operation.getType());
            recordJson.putOpt("id", operation.getId());
            recordJson.putOpt("uniqueKey", operation.getUniqueKey());
            recordJson.putOpt("parentId", operation.getParentId());
            recordJson.put("contentJson", operation.getContentJson());
            // Same inclusion rule as for create, so an empty asset list is never sent.
            if (operation.getAssetList() != null && operation.getAssetList().length() != 0) { // assetList neither null nor empty
                recordJson.put("assetList", operation.getAssetList());
            }
            
            recordJson.put("status", "normal");

            JSONObject bodyJson = new JSONObject();
            bodyJson.put("eTag", operation.getETag());
            bodyJson.put("record", recordJson);
            return bodyJson;
        } catch (JSONException e) {
            Log.e(TAG, "getUpdateBodyJson error", e);
            throw new SyncException("getUpdateBodyJson error");
        }
    }
    
    /**
     * GETs one page of records from the collection. The syncToken is sent only when the operation
     * has one.
     */
    @Override
    public DownloadOperation.Result download(DownloadOperation operation) throws SyncException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);
        if (operation.getSyncToken() != null) {
            params.put("syncToken", operation.getSyncToken());
        }
        // Page size is fixed at MAX_RECORDS_FETCH_SIZE. Callers keep paging while the result's hasMore is true.
        params.put("limit", 
                String.valueOf(OpenPdcConsts.MAX_RECORDS_FETCH_SIZE));

        String url = String.format(getFullHost() + "/mic/open/pdc/apps/%s/spaces/%s/records", 
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));
        
        OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "GET", 
                params, null, null);
        return OpenPdcUtils.parseDownloadResult(r);
    }
    
    /**
     * These builders throw NoSuchMethodError, which is an Error and not a SyncException, so a
     * catch of SyncException will not stop it. batchUpload does not call them.
     */
    @Override
    public JSONObject getCreateJson(CreateOperation operation) throws SyncException {
        throw new NoSuchMethodError("OpenPDC doesn't support batch operations");
    }
    
    @Override
    public JSONObject getDeleteJson(DeleteOperation operation) throws SyncException {
        throw new NoSuchMethodError("OpenPDC doesn't support batch operations");
    }
    
    @Override
    public JSONObject getUpdateJson(UpdateOperation operation) throws SyncException {
        throw new NoSuchMethodError("OpenPDC doesn't support batch operations");
    }
    
    /**
     * Runs each sub-operation in order through its own execute, which means one request each. The
     * batch result always reports success, OK and a retry time of 0, so per-operation outcomes are
     * found only in subResults. An exception from any sub-operation propagates, and the results
     * gathered so far are lost.
     */
    @Override
    public BatchUploadOperation.Result batchUpload(BatchUploadOperation operation)
            throws SyncException {
        ArrayList<UploadOperation.Result> subResults = new ArrayList<UploadOperation.Result>(operation.size());
        for(int i = 0; i < operation.size(); i++) {
            UploadOperation subOp = operation.get(i);
            UploadOperation.Result subResult = subOp.execute();
            subResults.add(subResult);
        }
        return new BatchUploadOperation.Result(true, null, Constants.ErrorType.OK, 0L, null, subResults);
    }
    
    /**
     * POSTs the storage description to assets/upload. The reply's status fields and raw data are
     * copied unchanged into an AssetResult. A SyncException is rethrown as an AssetException with
     * the original as its cause.
     */
    @Override
    public AssetResult requestUploadAsset(AssetInfo assetInfo, UploadFileInfo fileInfo) throws AssetException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);

        String url = String.format(getFullHost() + "/mic/open/pdc/apps/%s/spaces/%s/records/assets/upload",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));
        
        try {
            OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "POST",
                    params, null, getAssetRequsetUploadBodyJson(assetInfo, fileInfo).toString());
            return new AssetResult(r.isSuccess, r.description, r.errorType, r.retryTime, r.result, r.data);
        } catch (SyncException e) {
            Log.e(TAG, "requestUploadAsset SyncException", e);
            throw new AssetException("SyncException in requestUploadAsset", e);
        }
    }
    
    /**
     * The KSS string must be valid JSON text, because it is parsed into an object here; if it is
     * not, the JSONException becomes an AssetException. The filename field carries
     * assetInfo.filePath.
     */
    private JSONObject getAssetRequsetUploadBodyJson(AssetInfo assetInfo, UploadFileInfo fileInfo) throws AssetException {
        try {
            JSONObject storage = new JSONObject();
            storage.put("kss", new JSONObject(fileInfo.getKssString()));
            storage.put("size", assetInfo.size);
            storage.put("sha1", fileInfo.getSha1());
            storage.put("filename", assetInfo.filePath);

            JSONObject bodyJson = new JSONObject();
            bodyJson.put("storage", storage);
            bodyJson.put("type", assetInfo.type);
            
            return bodyJson;
        } catch (JSONException e) {
            Log.e(TAG, "JSONException in getAssetRequsetUploadBodyJson", e);
            // Unlike the request methods, this AssetException does not carry the JSONException as
            // its cause.
            throw new AssetException("JSONException in getAssetRequsetUploadBodyJson");
        }
    }
    
    /**
     * POSTs to assets/commit. Like requestUploadAsset, it copies the reply into an AssetResult and
     * wraps any SyncException.
     */
    @Override
    public AssetResult commitAsset(AssetInfo assetInfo, KssUploadInfo uploadInfo) throws AssetException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);

        String url = String.format(getFullHost() + "/mic/open/pdc/apps/%s/spaces/%s/records/assets/commit",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));
        
        try {
            OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "POST",
                    params, null, getAssetCommitBodyJson(assetInfo, uploadInfo).toString());
            return new AssetResult(r.isSuccess, r.description, r.errorType, r.retryTime, r.result, r.data);
        } catch (SyncException e) {
            Log.e(TAG, "commitAsset SyncException", e);
            throw new AssetException("SyncException in commitAsset", e);
        }
    }
    
    /**
     * Sends assetInfo.uploadId and size together with the file's SHA-1 and the commit string
     * parsed as JSON. The commit string must therefore be valid JSON text.
     */
    private JSONObject getAssetCommitBodyJson(AssetInfo assetInfo, KssUploadInfo uploadInfo) throws AssetException {
        try {
            JSONObject storage = new JSONObject();
            storage.put("size", assetInfo.size);
            storage.put("uploadId", assetInfo.uploadId);
            storage.put("sha1", uploadInfo.getFileInfo().getSha1());
            storage.put("kss", new JSONObject(uploadInfo.getCommitString()));

            JSONObject bodyJson = new JSONObject();
            bodyJson.put("storage", storage);
            bodyJson.put("type", assetInfo.type);
            
            return bodyJson;
        } catch (JSONException e) {
            Log.e(TAG, "JSONException in getAssetCommitBodyJson", e);
            throw new AssetException("JSONException in getAssetCommitBodyJson");
        }
    }

    /**
     * GETs the asset by assetID in the path. The owning record's type and id go as parameters.
     */
    public AssetResult requestDownload(AssetInfo remoteInfo) throws AssetException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);
        params.put("type", remoteInfo.type);
        params.put("id", remoteInfo.recordID);

        String url = String.format(getFullHost() + "/mic/open/pdc/apps/%s/spaces/%s/records/assets/%s",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId), URLEncoder.encode(remoteInfo.assetID));
        
        try {
            OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "GET",
                    params, null, null);
            return new AssetResult(r.isSuccess, r.description, r.errorType, r.retryTime, r.result, r.data);
        } catch (SyncException e) {
            Log.e(TAG, "requestDownload SyncException", e);
            throw new AssetException("SyncException in requestDownload", e);
        }
    }

    /**
     * GETs a single record by id. A successful reply without a record object gives a null record.
     */
    @Override
    public FetchRecordOperation.Result fetchRecord(FetchRecordOperation operation) throws SyncException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);

        String url = String.format(getFullHost() + "/mic/open/pdc/apps/%s/spaces/%s/records/%s",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId), URLEncoder.encode(operation.getId()));
        
        OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "GET", 
                params, null, null);
        return OpenPdcUtils.parseFetchRecordResult(r);
    }
    
    /**
     * The parent's id goes in the path and its type goes as the "type" parameter. The cursor is
     * sent only when present, and the page size is capped at MAX_RECORDS_FETCH_SIZE like download.
     */
    @Override
    public FetchChildrenOperation.Result fetchChildren(FetchChildrenOperation operation) throws SyncException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);
        params.put("type", operation.getParentType());
        if (operation.getCursor() != null) {
            params.put("cursor", operation.getCursor());
        }
        params.put("limit",
                String.valueOf(OpenPdcConsts.MAX_RECORDS_FETCH_SIZE));

        String url = String.format(getFullHost() + "/mic/open/pdc/apps/%s/spaces/%s/records/%s/children", 
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId), URLEncoder.encode(operation.getParentId()));
        
        OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "GET", 
                params, null, null);
        return OpenPdcUtils.parseFetchChildrenResult(r);
    }

    /**
     * beginKey and endKey are sent as their toString text and isReverse as "true" or "false". A
     * null key throws NullPointerException before any request is made.
     */
    @Override
    public FetchRecordsByIndexOperation.Result fetchRecordsByIndex(FetchRecordsByIndexOperation operation) throws SyncException {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("clientId", mClientId);
        params.put("token", mToken);
        params.put("indexName", operation.getIndexName());
        params.put("beginKey", operation.getBeginKey().toString());
        params.put("endKey", operation.getEndKey().toString());
        params.put("isReverse", Boolean.toString(operation.isReverse()));
        params.put("limit",
                String.valueOf(OpenPdcConsts.MAX_RECORDS_FETCH_SIZE));

        String url = String.format(getFullHost() + "/mic/open/pdc/apps/%s/spaces/%s/records/index", 
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));
        
        OpenPdcRequest.SyncOperationResult r = OpenPdcRequest.request(mEnvironment, url, "GET", 
                params, null, null);
        return OpenPdcUtils.parseFetchRecordsByIndexResult(r);
    }
}
