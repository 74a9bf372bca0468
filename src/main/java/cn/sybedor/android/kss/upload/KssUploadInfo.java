package cn.sybedor.android.kss.upload;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.IDataFactory;
import cn.sybedor.android.kss.IKssUploadRequestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One upload in progress: the server's plan and the commit meta of each block sent so far.
 */
public class KssUploadInfo {
    private static final String J_SHA1 = "sha1";
    private static final String J_KSS = "kss";
    private static final String J_REQUEST = "request";
    private static final String J_FILE_META = "file_meta";
    private static final String J_COMMIT_METAS = "commit_metas";

    private final UploadFileInfo mFileInfo;
    private final IKssUploadRequestResult mRequestResult;
    private final String[] mCommitMetas;
    private boolean mRefusedByNode = false;

    public KssUploadInfo(UploadFileInfo fileInfo, IKssUploadRequestResult requestResult) {
        mFileInfo = fileInfo;
        mRequestResult = requestResult;
        mCommitMetas = new String[requestResult.getBlockMetas().size()];
    }

    public UploadFileInfo getFileInfo() {
        return mFileInfo;
    }

    public IKssUploadRequestResult getRequestResult() {
        return mRequestResult;
    }

    /**
     * True once every block of a fitting plan has its commit meta.
     */
    public boolean isCompleted() {
        if (isBroken())
            return false;
        for (String commitMeta : mCommitMetas) {
            if (commitMeta == null)
                return false;
        }
        return true;
    }

    /**
     * True when the plan has another block count than the file, or a node refused the plan.
     */
    public boolean isBroken() {
        return mRefusedByNode || mCommitMetas.length != mFileInfo.getBlockCount();
    }

    void markRefusedByNode() {
        mRefusedByNode = true;
    }

    String getCommitMeta(int index) {
        return mCommitMetas[index];
    }

    void setCommitMeta(int index, String commitMeta) {
        mCommitMetas[index] = commitMeta;
    }

    /**
     * {"file_meta":…,"commit_metas":[…]}, what the server needs to join the blocks.
     */
    public String getCommitString() {
        try {
            return new JSONObject().put(J_FILE_META, mRequestResult.getFileMeta())
                    .put(J_COMMIT_METAS, commitMetasJson()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray commitMetasJson() {
        JSONArray commitMetas = new JSONArray();
        for (String commitMeta : mCommitMetas) {
            commitMetas.put(commitMeta == null ? JSONObject.NULL : commitMeta);
        }
        return commitMetas;
    }

    /**
     * The form the task store keeps.
     */
    String toJsonString() throws JSONException {
        return new JSONObject().put(J_SHA1, mFileInfo.getSha1()).put(J_KSS, mFileInfo.getKssString())
                .put(J_REQUEST, mRequestResult.toJsonString()).put(J_COMMIT_METAS, commitMetasJson())
                .toString();
    }

    static KssUploadInfo fromJsonString(String json, IDataFactory factory)
            throws JSONException, KscException {
        JSONObject jsonObj = new JSONObject(json);
        UploadFileInfo fileInfo = UploadFileInfo.fromKssString(jsonObj.getString(J_SHA1),
                jsonObj.getString(J_KSS));
        KssUploadInfo info = new KssUploadInfo(fileInfo,
                factory.createUploadRequestResult(jsonObj.getString(J_REQUEST)));
        JSONArray commitMetas = jsonObj.getJSONArray(J_COMMIT_METAS);
        for (int i = 0; i < commitMetas.length() && i < info.mCommitMetas.length; i++) {
            if (!commitMetas.isNull(i))
                info.mCommitMetas[i] = commitMetas.getString(i);
        }
        return info;
    }
}
