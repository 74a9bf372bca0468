package cn.sybedor.android.kss.upload;

import cn.sybedor.android.exception.ErrorCode;
import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.http.KscHttpTransmitter;
import cn.sybedor.android.kss.IKssUploadRequestResult;
import cn.sybedor.android.kss.KssDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the blocks of one upload plan to the storage nodes, keeping progress in the task store
 * after each block.
 */
public class KssUploader implements KssDef {
    private final KscHttpTransmitter mTransmitter;
    private final UploadTaskStore mTaskStore;

    /**
     * taskStore may be null; progress then lives only in the KssUploadInfo.
     */
    public KssUploader(KscHttpTransmitter transmitter, UploadTaskStore taskStore) {
        mTransmitter = transmitter;
        mTaskStore = taskStore;
    }

    /**
     * Sends every block that has no commit meta yet. A node answering 404 does not know the plan:
     * the info is then marked broken and dropped from the store, so the caller asks for a new
     * plan. A block that no longer has the SHA-1 it was planned with fails with
     * IOERR_FILE_CHANGED.
     */
    public void upload(File localFile, IKscTransferListener listener, int taskHash,
            KssUploadInfo uploadInfo) throws KscException, InterruptedException {
        UploadFileInfo fileInfo = uploadInfo.getFileInfo();
        if (uploadInfo.isBroken()) {
            removeUploadInfo(taskHash);
            throw new KscException(ErrorCode.DATA_UNSCHEDULE, "The upload plan does not fit "
                    + localFile);
        }
        if (listener != null)
            listener.setSendTotal(localFile.length());

        FileInputStream file = null;
        try {
            file = new FileInputStream(localFile);
            long sent = 0;
            for (int i = 0; i < fileInfo.getBlockCount(); i++) {
                if (uploadInfo.getCommitMeta(i) == null) {
                    if (Thread.interrupted())
                        throw new InterruptedException();
                    byte[] block = new byte[(int) fileInfo.getBlockSize(i)];
                    file.getChannel().position((long) i * BLOCK_SIZE);
                    int size = UploadFileInfo.readFully(file, block);
                    if (size != block.length || !fileInfo.getBlockSha1(i).equals(UploadFileInfo.sha1Hex(block, size)))
                        throw new KscException(ErrorCode.IOERR_FILE_CHANGED, localFile + " changed in block " + i);
                    try {
                        uploadInfo.setCommitMeta(i, sendBlock(uploadInfo.getRequestResult(), i, block));
                    } catch (KscException e) {
                        if (e.getErrorCode() != ErrorCode.SERV_ERR_404)
                            throw e;
                        uploadInfo.markRefusedByNode();
                        removeUploadInfo(taskHash);
                        return;
                    }
                    if (mTaskStore != null)
                        mTaskStore.putUploadInfo(taskHash, uploadInfo);
                }
                sent += fileInfo.getBlockSize(i);
                if (listener != null)
                    listener.setSendPos(sent);
            }
        } catch (FileNotFoundException e) {
            throw new KscException(ErrorCode.IOERR_MISS_FILE, e.toString());
        } catch (IOException e) {
            throw new KscException(ErrorCode.UNKNOW_ERR_LOCAL_IO, e.toString());
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Posts the block to the first node that can be reached and returns its commit meta.
     */
    private String sendBlock(IKssUploadRequestResult plan, int index, byte[] block)
            throws KscException {
        List<String> nodeUrls = plan.getNodeUrls();
        KscException lastError = new KscException(ErrorCode.DATA_IS_EMPTY, "No node to upload to.");
        for (String nodeUrl : nodeUrls) {
            String url;
            try {
                url = nodeUrl + (nodeUrl.contains("?") ? "&" : "?") + "block_meta="
                        + URLEncoder.encode(plan.getBlockMetas().get(index), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            byte[] answer;
            try {
                answer = mTransmitter.execute(REQUEST_KIND_KSS, "POST", url, block);
            } catch (KscException e) {
                if (e.getErrorCode() < ErrorCode.ERR_MIN_NETWORK || e.getErrorCode() > ErrorCode.ERR_MAX_NETWORK)
                    throw e;
                lastError = e;
                continue;
            }
            try {
                JSONObject json = new JSONObject(new String(answer, "UTF-8"));
                if (!"OK".equals(json.optString("stat")))
                    throw new KscException(ErrorCode.UNKNOW_ERR_SERVER, "Node answered " + json);
                return json.getString("commit_meta");
            } catch (JSONException e) {
                throw new KscException(ErrorCode.DATA_IS_NOT_JSON, e.toString());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        throw lastError;
    }

    private void removeUploadInfo(int taskHash) {
        if (mTaskStore != null)
            mTaskStore.removeUploadInfo(taskHash);
    }
}
