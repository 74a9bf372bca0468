/*
 * Marker interface that narrows IKssRequestor for OpenFileMaster and adds no members.
 */
package com.xiaomi.opensdk.file.sdk;

import cn.sybedor.android.kss.IKssRequestor;
import cn.sybedor.android.kss.KssMaster;

public interface OpenRequestor<T extends KssMaster.IRemote> extends IKssRequestor<T> {
}
