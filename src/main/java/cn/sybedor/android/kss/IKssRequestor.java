/*
 * Server-side steps of a transfer for a remote-file type T. KssMaster calls requestUpload before
 * sending, commitUpload once sending is complete, and requestDownload before fetching.
 */
package cn.sybedor.android.kss;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import com.xiaomi.opensdk.file.exception.ServerException;

import java.io.File;

public interface IKssRequestor<T extends KssMaster.IRemote> {
	/**
	 * KssMaster reads the status: -1 fails, 1 skips sending, and any other value starts an upload.
	 */
	IKssUploadRequestResult requestUpload(File localFile, T remoteFile, UploadFileInfo fileInfo)
			throws KscException, InterruptedException, ServerException;

	void commitUpload(File localFile, T remoteFile, KssUploadInfo uploadInfo)
			throws KscException, InterruptedException, ServerException;

	IKssDownloadRequestResult requestDownload(T remoteFile)
			throws KscException, InterruptedException, ServerException;
}
