/*
 * Key names for the JSON exchanged with the server about assets. AssetRequesterImpl and AssetUtils
 * read server replies with these keys, so changing a value here changes which fields get parsed.
 */
package com.xiaomi.opensdk.pdc.asset;

public class AssetConsts {
    public static final String J_KSS = "kss";
    public static final String J_STORAGE = "storage";
    public static final String J_FULL_JSON = "fullJson";
    public static final String J_STORAGE_JSON = "storageJson";

    public static final String J_EXIST = "existed";
    public static final String J_ASSET_INFO = "assetInfo";
    public static final String J_ASSET_ID = "assetId";
    public static final String J_SHA1 = "sha1";
    public static final String J_SIZE = "size";
    public static final String J_UPLOAD_ID = "uploadId";
    public static final String J_FILENAME = "filename";
}
