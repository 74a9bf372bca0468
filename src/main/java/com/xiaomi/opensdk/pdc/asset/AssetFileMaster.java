/*
 * A process-wide singleton that runs blocking asset uploads and downloads through an
 * OpenFileMaster built with an AssetRequesterImpl. Each call packs its arguments into a fresh
 * AssetInfo and hands it to OpenFileMaster. That AssetInfo carries the SyncServerAdapter the
 * requester talks to and collects the server's answers. Any ServerException is translated into the
 * sync layer's RetriableException, UnretriableException or AuthenticationException.
 */
package com.xiaomi.opensdk.pdc.asset;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.http.IKscTransferListener;

import com.xiaomi.opensdk.file.exception.ServerException;
import com.xiaomi.opensdk.file.sdk.OpenFileMaster;
import com.xiaomi.opensdk.pdc.SyncServerAdapter;
import com.xiaomi.opensdk.pdc.exception.AuthenticationException;
import com.xiaomi.opensdk.pdc.exception.RetriableException;
import com.xiaomi.opensdk.pdc.exception.UnretriableException;

import java.io.File;

public class AssetFileMaster {
    /**
     * Created lazily on the first getInstance call and then kept for the life of the process.
     */
    private static AssetFileMaster sInstance = null;
    private OpenFileMaster<AssetInfo> mOpenFileMaster;

    private AssetFileMaster(Context ctx) {
        AssetRequesterImpl requester = new AssetRequesterImpl();
        // Binds the generic transfer engine to the asset-specific requester, which reaches the
        // server through the adapter stored in each AssetInfo.
        mOpenFileMaster = new OpenFileMaster<AssetInfo>(ctx, requester);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the Context from the
     * first call is kept and later ones are ignored.
     */
    public synchronized static AssetFileMaster getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new AssetFileMaster(ctx);
        }

        return sInstance;
    }

    /**
     * 上传文件，同步方法
     *
     * @param type 上传的文件type
     * @param adapter 服务器的adapter
     * @param upload 需要上传的文件
     * @param listener 进度监听器
     * @return AssetEntity
     * @throws com.xiaomi.opensdk.pdc.exception.AuthenticationException
     *             当前认证的状态不正确
     * @throws KscException 其他异常
     */
    public AssetEntity upload(String type, SyncServerAdapter adapter, File upload,
            IKscTransferListener listener) throws KscException, InterruptedException, RetriableException,
            UnretriableException, AuthenticationException {
        // Bad arguments are rejected before any transfer starts, as a non-retriable error.
        if (TextUtils.isEmpty(type) || adapter == null || upload == null) {
            throw new UnretriableException("参数错误，请参考API文档");
        }

        AssetInfo asset = new AssetInfo();
        asset.type = type;
        // Starts as the local file length; AssetRequesterImpl overwrites it with the size from the
        // server's reply.
        asset.size = upload.length();
        // The absolute path also serves as the AssetInfo's identity.
        asset.filePath = upload.getAbsolutePath();
        asset.adapter = adapter;

        try {
            mOpenFileMaster.upload(upload, asset, listener);
            // assetID is never set in this method; AssetRequesterImpl fills it in from the
            // server's reply, either when the file already exists or at commit.
            return new AssetEntity(asset.type, asset.assetID, asset.size);
        } catch (ServerException e) {
            // A null error type is wrapped as non-retriable. A retriable error keeps the server's
            // retry time, so callers know how long to wait before trying again.
            if (e instanceof AssetException) {
                AssetException assetException = (AssetException) e;
                if (assetException.errorType == null) {
                    throw new UnretriableException(assetException);
                } else {
                    switch (assetException.errorType) {
                        case RETRIABLE_ERROR:
                            throw new RetriableException(assetException.description,
                                    assetException.retrytime);
                        case UNRETRIABLE_ERROR:
                            throw new UnretriableException(assetException.description);
                        case AUTH_FAILED:
                            throw new AuthenticationException();
                    }
                }
            }
            // Any other ServerException ends here wrapped as non-retriable, as does an
            // AssetException whose error type has no case in the switch.
            throw new UnretriableException(e);
        }
    }

    /**
     * 下载文件，同步方法
     *
     * @param recordID 记录的ID
     * @param download 需要下载的AssetEntity
     * @param adapter 服务器的adapter
     * @param saveFile 保存的文件
     * @param listener 进度监听器
     * @throws KscException 其他异常
     * @throws AuthenticationException 当前认证的状态不正确
     */
    public void download(String recordID, AssetEntity download, SyncServerAdapter adapter, File saveFile,
            IKscTransferListener listener) throws KscException, InterruptedException, UnretriableException,
            RetriableException, AuthenticationException {
        if (TextUtils.isEmpty(recordID) || download == null|| adapter == null || saveFile == null) {
            throw new UnretriableException("参数错误，请参考API文档");
        }

        // Unlike upload, size is not set and stays -1, and recordID is added.
        AssetInfo asset = new AssetInfo();
        asset.type = download.type;
        asset.recordID = recordID;
        asset.assetID = download.assetID;
        asset.filePath = saveFile.getAbsolutePath();
        asset.adapter = adapter;

        try {
            mOpenFileMaster.download(asset, saveFile, listener, true);
        } catch (ServerException e) {
            // Same error mapping as in upload.
            if (e instanceof AssetException) {
                AssetException assetException = (AssetException) e;
                if (assetException.errorType == null) {
                    throw new UnretriableException(assetException);
                } else {
                    switch (assetException.errorType) {
                        case RETRIABLE_ERROR:
                            throw new RetriableException(assetException.description,
                                    assetException.retrytime);
                        case UNRETRIABLE_ERROR:
                            throw new UnretriableException(assetException.description);
                        case AUTH_FAILED:
                            throw new AuthenticationException();
                    }
                }
            }
            throw new UnretriableException(e);
        }
    }
}
