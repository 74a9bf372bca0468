package cn.sybedor.android.kss;

import cn.sybedor.android.exception.KscException;

/**
 * Rebuilds stored upload state, so an upload can resume in a new process.
 */
public interface IDataFactory {
    /**
     * @param json what {@link IKssUploadRequestResult#toJsonString()} gave
     */
    IKssUploadRequestResult createUploadRequestResult(String json) throws KscException;
}
