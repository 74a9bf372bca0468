/*
 * Supplies the upload-request result type to the KssMaster machinery by delegating JSON parsing to
 * FileUploadRequestResult.create; its KscException propagates unchanged.
 */
package com.xiaomi.opensdk.file.sdk;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.IDataFactory;
import cn.sybedor.android.kss.IKssUploadRequestResult;

public class FileDataFactory implements IDataFactory {

    @Override
    public IKssUploadRequestResult createUploadRequestResult(String json)
            throws KscException {
        return FileUploadRequestResult.create(json);
    }

}
