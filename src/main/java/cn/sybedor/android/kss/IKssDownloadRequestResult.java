package cn.sybedor.android.kss;

import java.util.List;

/**
 * Where the blocks of a stored file can be fetched, in file order.
 */
public interface IKssDownloadRequestResult {
    /** 0 ok, anything else failed. */
    int getStatus();

    /** Why the request failed, or null. */
    String getMessage();

    int getBlockCount();

    /** The urls serving block index, in the order to try them. */
    List<String> getBlockUrls(int index);

    /** Hex SHA-1 of block index. */
    String getBlockSha1(int index);

    long getBlockSize(int index);
}
