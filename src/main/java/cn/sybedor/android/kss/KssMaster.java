/*
 * Runs resumable uploads and downloads against a remote store. A caller-supplied IKssRequestor
 * asks the server for upload or download parameters and commits finished uploads, while
 * KssUploader and KssDownloader move the bytes over one shared KscHttpTransmitter. An optional
 * UploadTaskStore keeps upload info keyed by a hash of local path, remote identity and SHA-1. An
 * upload call loops through request, send until complete, then commit, and removes the stored
 * entry on success. A download call requests once and hands the result to the downloader.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.exception.ErrorCode;
import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.exception.KscRuntimeException;
import cn.sybedor.android.exception.ServerMsgException;
import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.http.KscHttpTransmitter;
import cn.sybedor.android.kss.download.KssDownloader;
import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.KssUploader;
import cn.sybedor.android.kss.upload.UploadFileInfo;
import cn.sybedor.android.kss.upload.UploadTaskStore;
import cn.sybedor.android.utils.ContextUtils;

import com.xiaomi.opensdk.file.exception.ServerException;

import java.io.File;

public class KssMaster<T extends KssMaster.IRemote> implements KssDef {
    /**
     * Null when no IDataFactory is given; then no upload info is looked up or kept between calls,
     * and every upload starts with a fresh requestUpload.
     */
    private final UploadTaskStore mTaskStore;
    private final KssUploader mUploader;
    private final KssDownloader mDownloader;
    /**
     * Typed with super so that a requestor written for any supertype of T can serve this master.
     */
    private final IKssRequestor<? super T> mRequestor;

    public interface IRemote {
        /**
         * Joined with the local path and SHA-1 in getUploadHash to key a stored upload task.
         */
        String getIdentity();
    }

    public KssMaster(Context context, IKssRequestor<? super T> requestor,
            IDataFactory factory) {
        mRequestor = requestor;
        mTaskStore = factory == null ? null : new UploadTaskStore(context, factory);
        KscHttpTransmitter transmitter = new KscHttpTransmitter(context);
        // Set on the transmitter before that one instance is handed to both the uploader and the
        // downloader.
        transmitter.setUserAgent(REQUEST_KIND_KSS, getUserAgent(context));
        mUploader = new KssUploader(transmitter, mTaskStore);
        mDownloader = new KssDownloader(transmitter);
    }

    public void upload(final File localFile, final T remoteFile, final IKscTransferListener listener)
            throws KscException, InterruptedException, ServerException {
        // Rejects null, directories, unreadable files and empty files.
        if (null == localFile || !localFile.isFile() || !localFile.canRead() || localFile.length() <= 0)
            throw new KscRuntimeException(ErrorCode.INVALID_PARAM, localFile
                    + " is not a exist file.");
        
        UploadFileInfo fileInfo = UploadFileInfo.getFileInfo(localFile);
        // Computed once per call; the same path, remote identity and SHA-1 give the same key,
        // which lets a later call find stored upload info.
        int taskHash = getUploadHash(localFile, remoteFile, fileInfo);
        KssUploadInfo uploadInfo = null;
        boolean errInCommit = false;
        // Each pass fetches upload info, sends data or commits. The loop ends on a successful
        // commit, when the server needs no upload, or on an exception or interrupt.
        while (true) {
            // Thread.interrupted also clears the flag; it is checked on every pass, so
            // cancellation is seen between uploader runs.
            if (Thread.interrupted())
                throw new InterruptedException();
            
            // Refetched when missing or marked broken; getUploadInfo reuses a stored entry under
            // taskHash before making any new requestUpload.
            if (uploadInfo == null || uploadInfo.isBroken())
                uploadInfo = getUploadInfo(localFile, remoteFile, fileInfo, taskHash);
            
            // File already exists on the server, nothing to send
            if (uploadInfo == null) {
                if (listener != null) {
                    // Total and position are set equal to report the file as fully sent, e.g. 2048
                    // of 2048 bytes.
                    listener.setSendTotal(localFile.length());
                    listener.setSendPos(localFile.length());
                }
                return;
            }
            if (!uploadInfo.isCompleted()) {
                // The loop relies on this call moving uploadInfo toward completed or broken; the
                // next pass checks it again.
                mUploader.upload(localFile, listener, taskHash, uploadInfo);
                continue;
            }
            
            try {
                mRequestor.commitUpload(localFile, remoteFile, uploadInfo);
                if (listener != null) {
                    listener.setSendTotal(localFile.length());
                    listener.setSendPos(localFile.length());
                }
                // Removed only after a successful commit or a first commit failure, so a run
                // stopped before commit leaves the entry for the next call.
                deleteUploadInfo(taskHash);
                break;
            } catch (ServerException e) {
                // Retry once from a fresh upload request when commit fails
                if (!errInCommit) {
                    deleteUploadInfo(taskHash);
                    uploadInfo = null;
                    // errInCommit is never reset, so one call commits at most twice; with
                    // uploadInfo null and the store entry gone, the next pass makes a new
                    // requestUpload.
                    errInCommit = true;
                } else {
                    throw e;
                }
            }
        }
    }

    public void download(T remoteFile, File savePath, IKscTransferListener listener, boolean needRepeat)
            throws KscException, InterruptedException, ServerException {
        if (savePath == null)
            throw new KscRuntimeException(ErrorCode.INVALID_PARAM, "Save path can't be null.");
        
        IKssDownloadRequestResult requestResult = mRequestor.requestDownload(remoteFile);
        // Any status other than 0 fails. A non-empty message gives ServerMsgException with code
        // 200; otherwise the error is KscException UNKNOW_ERR_SERVER.
        if (requestResult == null || requestResult.getStatus() != 0) {
            String message = requestResult == null ? null : requestResult.getMessage();
            if (TextUtils.isEmpty(message))
                throw new KscException(ErrorCode.UNKNOW_ERR_SERVER, "Unknow error when requestDownload.");
            else
                throw new ServerMsgException(200, message, "Failed on requestDownload");
        }
        
        // needRepeat and listener are passed through unchanged to KssDownloader together with the
        // request result.
        mDownloader.download(savePath, needRepeat, listener, requestResult);
    }

    public void cleanDownload(File savePath) {
        // Delegates to KssDownloader.clean for the same savePath that was used in download.
        mDownloader.clean(savePath);
    }

    /**
     * Returns stored info for taskHash if there is any; otherwise asks the requestor. Status -1 is
     * an error; status 1 means no upload is needed, so any store entry is removed and null is
     * returned, which makes upload report full progress without sending. Any other status builds
     * new info and stores it.
     */
    private KssUploadInfo getUploadInfo(File localFile, T remoteFile, UploadFileInfo fileInfo,
            int taskHash) throws KscException, InterruptedException, ServerException {
        KssUploadInfo uploadInfo = mTaskStore == null ? null : mTaskStore.getUploadInfo(taskHash);
        if (uploadInfo == null) {
            IKssUploadRequestResult requestResult = mRequestor.requestUpload(localFile, remoteFile, fileInfo);
            int status = requestResult.getStatus();
            if (-1 == status) {
                String message = requestResult.getMessage();
                if (TextUtils.isEmpty(message))
                    throw new KscException(ErrorCode.UNKNOW_ERR_SERVER, "Unknow error when requestUpload.");
                else
                    throw new ServerMsgException(200, message, "Failed on requestUpload");
            } else if (1 == status) {
                if (mTaskStore != null)
                    mTaskStore.removeUploadInfo(taskHash);
                return null;
            } else {
                uploadInfo = new KssUploadInfo(fileInfo, requestResult);
                if (mTaskStore != null)
                    mTaskStore.putUploadInfo(taskHash, uploadInfo);
            }
        }
        return uploadInfo;
    }

    private void deleteUploadInfo(int taskHash) throws InterruptedException {
        // Does nothing when no store was configured.
        if (null == mTaskStore)
            return;
        
        mTaskStore.removeUploadInfo(taskHash);
    }

    private static String getUserAgent(Context context) {
        // Example result: KssRC4/1.0 com.example.app/1.2 S3SDK/0.9.0a, where the app version comes
        // from ContextUtils.
        String format = "KssRC4/1.0 %s/%s S3SDK/%s";
        return String.format(format, context.getPackageName(), ContextUtils.getAppVersion(context), "0.9.0a");
    }

    private static int getUploadHash(File file, IRemote remoteFile, UploadFileInfo fileInfo) {
        // A null fileInfo leaves the SHA-1 part empty, e.g. /sdcard/a.jpg:42: instead of
        // /sdcard/a.jpg:42:ab12….
        String sha1 = fileInfo == null ? "" : fileInfo.getSha1();
        StringBuilder builder = new StringBuilder();
        builder.append(file);
        builder.append(":");
        builder.append(remoteFile.getIdentity());
        builder.append(":");
        builder.append(sha1);
        // The key is the String hashCode of path:identity:sha1; changed file content gives a
        // different string and so a different key.
        return builder.toString().hashCode();
    }

}
