/*
 * Specializes KssMaster so each instance is built with a new FileDataFactory, which fixes how
 * upload-request responses are parsed.
 */
package com.xiaomi.opensdk.file.sdk;

import android.content.Context;

import cn.sybedor.android.kss.KssMaster;

public class OpenFileMaster<T extends KssMaster.IRemote> extends KssMaster<T> {

    public OpenFileMaster(Context context, OpenRequestor<? super T> requestor) {
        super(context, requestor, new FileDataFactory());
    }
}
