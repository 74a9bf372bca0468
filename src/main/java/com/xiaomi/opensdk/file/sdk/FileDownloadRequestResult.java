/*
 * Answers IKssDownloadRequestResult queries from a download reply already held as plain maps and
 * lists. The block getters index into the blocks list and read the fields of each block map.
 */
package com.xiaomi.opensdk.file.sdk;

import cn.sybedor.android.kss.IKssDownloadRequestResult;
import cn.sybedor.android.utils.ApiDataHelper;

import java.util.List;
import java.util.Map;

/**
 * The kss part of a download reply: stat and blocks, each with urls, sha1 and size.
 */
public class FileDownloadRequestResult implements IKssDownloadRequestResult {
    private final Map<String, Object> mMap;
    private final List<?> mBlocks;

    public FileDownloadRequestResult(Map<String, Object> map) {
        mMap = map;
        // Anything under blocks that is not a list is treated as no blocks, which gives a block
        // count of 0.
        mBlocks = map.get("blocks") instanceof List ? (List<?>) map.get("blocks") : null;
    }

    /**
     * "OK" gives 0, anything else -1.
     */
    @Override
    public int getStatus() {
        return "OK".equals(ApiDataHelper.asString(mMap, "stat")) ? 0 : -1;
    }

    @Override
    public String getMessage() {
        // Returns null on success and the raw stat text otherwise.
        return getStatus() == 0 ? null : ApiDataHelper.asString(mMap, "stat");
    }

    @Override
    public int getBlockCount() {
        return mBlocks == null ? 0 : mBlocks.size();
    }

    @Override
    public List<String> getBlockUrls(int index) {
        // A urls entry that is not a list yields an empty list.
        return FileUploadRequestResult.asStrings(block(index).get("urls"));
    }

    @Override
    public String getBlockSha1(int index) {
        return ApiDataHelper.asString(block(index), "sha1");
    }

    @Override
    public long getBlockSize(int index) {
        // size is read as any Number, so both an Integer and a Long from parsed JSON work.
        return ((Number) block(index).get("size")).longValue();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> block(int index) {
        // index must lie between 0 and getBlockCount() minus 1.
        return (Map<String, Object>) mBlocks.get(index);
    }
}
