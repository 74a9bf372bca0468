package cn.sybedor.android.kss;

import java.util.List;

/**
 * The server's plan for an upload: where each block goes and under which meta.
 */
public interface IKssUploadRequestResult {
    /** -1 failed, 1 already stored on the server, 0 upload. */
    int getStatus();

    /** Why the request failed, or null. */
    String getMessage();

    /** Opaque meta of the whole file, handed back on commit. */
    String getFileMeta();

    /** The nodes that take blocks, in the order to try them. */
    List<String> getNodeUrls();

    /** One opaque meta per block, in file order. */
    List<String> getBlockMetas();

    /** The form the task store keeps; IDataFactory turns it back into a result. */
    String toJsonString();
}
