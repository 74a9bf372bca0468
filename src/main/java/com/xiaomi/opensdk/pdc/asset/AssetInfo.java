/*
 * Mutable state for one transfer. The caller fills in the type, path and adapter, and
 * AssetRequesterImpl writes back the upload ID, asset ID, size and uploaded flag from the server's
 * replies.
 */
package com.xiaomi.opensdk.pdc.asset;

import cn.sybedor.android.kss.KssMaster;

import com.xiaomi.opensdk.pdc.SyncServerAdapter;

public class AssetInfo implements KssMaster.IRemote {
    public String type;

    /**
     * -1 marks a size that is not yet known.
     */
    public long size = -1;

    public String filePath;

    public SyncServerAdapter adapter;

    public boolean uploaded = false;

    public String uploadId;

    public String assetID;

    public String recordID;

    public AssetInfo() {
    }

    @Override
    public String getIdentity() {
        // The transfer's identity is the local file path, so transfers of the same path share an
        // identity.
        return filePath;
    }
}
