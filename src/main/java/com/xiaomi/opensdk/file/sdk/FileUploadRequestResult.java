/*
 * Wraps an upload-request reply held as a map of plain Java values and exposes it through
 * IKssUploadRequestResult. The reply can be saved with toJsonString and rebuilt by create, which
 * parses the text and converts it through FileSDKUtils.contentKssJsonToMap so that nested objects
 * become maps again. asStrings is shared with FileDownloadRequestResult for its url lists.
 */
package com.xiaomi.opensdk.file.sdk;

import cn.sybedor.android.exception.ErrorCode;
import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.IKssUploadRequestResult;
import cn.sybedor.android.utils.ApiDataHelper;

import com.xiaomi.opensdk.file.utils.FileSDKUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kss part of an upload request reply: stat, file_meta, node_urls and block_metas.
 */
public class FileUploadRequestResult implements IKssUploadRequestResult {
    private final Map<String, Object> mMap;

    public FileUploadRequestResult(Map<String, Object> map) {
        mMap = map;
    }

    /**
     * Rebuilds a result from {@link #toJsonString()}.
     */
    public static FileUploadRequestResult create(String json) throws KscException {
        try {
            // Text that is not valid JSON becomes a KscException with DATA_IS_NOT_JSON and the
            // parser's message.
            return new FileUploadRequestResult(FileSDKUtils.contentKssJsonToMap(new JSONObject(json)));
        } catch (JSONException e) {
            throw new KscException(ErrorCode.DATA_IS_NOT_JSON, e.toString());
        }
    }

    /**
     * "OK" gives 0, "FILE_EXISTED" gives 1, anything else -1.
     */
    @Override
    public int getStatus() {
        String stat = ApiDataHelper.asString(mMap, "stat");
        if ("OK".equals(stat))
            return 0;
        if ("FILE_EXISTED".equals(stat))
            return 1;
        return -1;
    }

    @Override
    public String getMessage() {
        // FILE_EXISTED counts as success just like OK, so only the -1 case returns a message.
        return getStatus() == -1 ? ApiDataHelper.asString(mMap, "stat") : null;
    }

    @Override
    public String getFileMeta() {
        return ApiDataHelper.asString(mMap, "file_meta");
    }

    @Override
    public List<String> getNodeUrls() {
        return asStrings(mMap.get("node_urls"));
    }

    @Override
    public List<String> getBlockMetas() {
        return asStrings(mMap.get("block_metas"));
    }

    @Override
    public String toJsonString() {
        // Serializes the whole map, including keys this class never reads, so create gets back
        // everything it was given.
        return new JSONObject(mMap).toString();
    }

    /**
     * Each item becomes String.valueOf(item), so [1, "a", null] gives ["1", "a", "null"]; anything
     * other than a list gives an empty list, never null.
     */
    static List<String> asStrings(Object list) {
        List<String> result = new ArrayList<String>();
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }
}
