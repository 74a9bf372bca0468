/*
 * Wraps a parsed response map in an object holding only its "stat" entry. The constructor is
 * private, so instances come only from the static PARSER.
 */
package com.xiaomi.opensdk.file.sdk;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.utils.ApiDataHelper;

import java.util.Map;
import java.util.zip.DataFormatException;

public class FileCommitResult implements ApiDataHelper.IKscData {

    public final String stat;

    private FileCommitResult(Map<String, Object> map) {
        this.stat = ApiDataHelper.asString(map, "stat");
    }

    /**
     * parserMap ignores the names varargs and hands the whole map to the constructor, which reads
     * only the "stat" key.
     */
    public static final ApiDataHelper.IKscData.Parser<FileCommitResult> PARSER =
            new ApiDataHelper.IKscData.Parser<FileCommitResult>() {
        public FileCommitResult parserMap(Map<String, Object> json,
                                          String... names)
                throws DataFormatException, KscException {
            return new FileCommitResult(json);
        }
    };

}
