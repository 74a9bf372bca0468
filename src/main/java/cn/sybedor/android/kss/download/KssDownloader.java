package cn.sybedor.android.kss.download;

import cn.sybedor.android.exception.ErrorCode;
import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.http.KscHttpTransmitter;
import cn.sybedor.android.kss.IKssDownloadRequestResult;
import cn.sybedor.android.kss.KssDef;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Fetches the blocks of a stored file in order into a partial file beside the save path, and
 * renames it to the save path once every block is there.
 */
public class KssDownloader implements KssDef {
    private static final String PARTIAL_SUFFIX = ".kssdownload";

    private final KscHttpTransmitter mTransmitter;

    public KssDownloader(KscHttpTransmitter transmitter) {
        mTransmitter = transmitter;
    }

    /**
     * @param needRepeat true starts over; false keeps the whole blocks a previous call stored
     */
    public void download(File savePath, boolean needRepeat, IKscTransferListener listener,
            IKssDownloadRequestResult requestResult) throws KscException, InterruptedException {
        File partial = getPartialFile(savePath);
        if (needRepeat)
            partial.delete();

        long total = 0;
        for (int i = 0; i < requestResult.getBlockCount(); i++)
            total += requestResult.getBlockSize(i);
        if (listener != null)
            listener.setReceiveTotal(total);

        RandomAccessFile out = null;
        try {
            out = new RandomAccessFile(partial, "rw");
            long stored = out.length();
            long done = 0;
            int index = 0;
            while (index < requestResult.getBlockCount() && done + requestResult.getBlockSize(index) <= stored)
                done += requestResult.getBlockSize(index++);
            // A block cut short by an earlier run is fetched again.
            out.setLength(done);
            if (listener != null)
                listener.setReceivePos(done);

            for (; index < requestResult.getBlockCount(); index++) {
                if (Thread.interrupted())
                    throw new InterruptedException();
                byte[] block = fetchBlock(requestResult, index);
                out.seek(done);
                out.write(block);
                done += block.length;
                if (listener != null)
                    listener.setReceivePos(done);
            }
            out.close();
            out = null;
            if (savePath.exists() && !savePath.delete())
                throw new KscException(ErrorCode.IOERR_NO_PROMISSION, "Can't replace " + savePath);
            if (!partial.renameTo(savePath))
                throw new KscException(ErrorCode.UNKNOW_ERR_LOCAL_IO, "Can't rename " + partial);
        } catch (IOException e) {
            throw new KscException(ErrorCode.UNKNOW_ERR_LOCAL_IO, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Deletes what a download to savePath left unfinished.
     */
    public void clean(File savePath) {
        getPartialFile(savePath).delete();
    }

    /**
     * Tries the block's urls in order and returns the first answer of the planned size and SHA-1.
     */
    private byte[] fetchBlock(IKssDownloadRequestResult requestResult, int index) throws KscException {
        KscException lastError = new KscException(ErrorCode.DATA_IS_EMPTY, "No url for block " + index);
        for (String url : requestResult.getBlockUrls(index)) {
            try {
                byte[] block = mTransmitter.execute(REQUEST_KIND_KSS, "GET", url, null);
                if (block.length == requestResult.getBlockSize(index)
                        && UploadFileInfo.sha1Hex(block, block.length).equals(requestResult.getBlockSha1(index)))
                    return block;
                lastError = new KscException(ErrorCode.MSG200_ERR_BLOCK_CORRUPTED, "Block " + index
                        + " from " + url + " is corrupted");
            } catch (KscException e) {
                lastError = e;
            }
        }
        throw lastError;
    }

    private static File getPartialFile(File savePath) {
        return new File(savePath.getPath() + PARTIAL_SUFFIX);
    }
}
