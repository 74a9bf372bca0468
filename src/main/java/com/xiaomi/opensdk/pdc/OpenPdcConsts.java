/*
 * Holds the string keys and path templates used to build requests to the record sync API and to
 * read its responses. Every path template starts with two "%s" slots after apps/ and spaces/; some
 * add a third slot for a record or asset segment.
 */
package com.xiaomi.opensdk.pdc;

/**
 * Constants which are shared between different classes in this package.
 */
class OpenPdcConsts {
    /**
     * Wire spellings of the conflict types, one for each Constants.ConflictType value: NONE, ETAG,
     * ID, UNIQUE_KEY.
     */
    static final String CONFLICT_NONE = "none";
    static final String CONFLICT_ETAG = "eTag";
    static final String CONFLICT_ID = "id";
    static final String CONFLICT_UNIQUE_KEY = "uniqueKey";

    static final String DEFAULT_HOST = "pdc.openapi.example";

    /**
     * Two-argument template, for example String.format(SYNC_PATH_BASE, a, b). CREATE_RECORD_PATH
     * below is the same string.
     */
    static final String SYNC_PATH_BASE =
            "/mic/open/pdc/apps/%s/spaces/%s/records";
    /**
     * FETCH_RECORD_PATH, DELETE_RECORD_PATH and UPDATE_RECORD_PATH are identical three-argument
     * templates whose third slot follows records/.
     */
    static final String FETCH_RECORD_PATH = 
            "/mic/open/pdc/apps/%s/spaces/%s/records/%s";
    static final String FETCH_CHILDREN_PATH = 
            "/mic/open/pdc/apps/%s/spaces/%s/records/%s/children";
    static final String DELETE_RECORD_PATH =
            "/mic/open/pdc/apps/%s/spaces/%s/records/%s";
    static final String UPDATE_RECORD_PATH = 
            "/mic/open/pdc/apps/%s/spaces/%s/records/%s";
    static final String CREATE_RECORD_PATH = 
            "/mic/open/pdc/apps/%s/spaces/%s/records";
    /**
     * This path, ASSET_REQUEST_UPLOAD_PATH and ASSET_REQUEST_COMMIT_PATH take only the two leading
     * arguments, because their trailing segments are fixed.
     */
    static final String FETCH_RECORDS_BY_INDEX_PATH =
            "/mic/open/pdc/apps/%s/spaces/%s/records/index";
    static final String ASSET_REQUEST_UPLOAD_PATH =
            "/mic/open/pdc/apps/%s/spaces/%s/records/assets/upload";
    static final String ASSET_REQUEST_COMMIT_PATH =
            "/mic/open/pdc/apps/%s/spaces/%s/records/assets/commit";
    static final String ASSET_REQUEST_DOWNLOAD_PATH =
            "/mic/open/pdc/apps/%s/spaces/%s/records/assets/%s";

    /**
     * Request parameter names. PARAM_TYPE, PARAM_ETAG, PARAM_ID and PARAM_SYNC_TOKEN share their
     * strings with the matching J_ keys.
     */
    static final String PARAM_TYPE = "type";
    static final String PARAM_ETAG = "eTag";
    static final String PARAM_SYNC_TOKEN = "syncToken";
    static final String PARAM_CURSOR = "cursor";
    static final String PARAM_LIMIT = "limit";
    static final String PARAM_ID = "id";
    static final String PARAM_BODY = "body";
    static final String PARAM_CLIENT_ID = "clientId";
    static final String PARAM_TOKEN = "token";
    static final String PARAM_BATCH_CONTENT = "batchContent";
    static final String PARAM_INDEX_NAME = "indexName";
    static final String PARAM_BEGIN_KEY = "beginKey";
    static final String PARAM_END_KEY = "endKey";
    static final String PARAM_IS_REVERSE = "isReverse";

    static final String J_PATH = "path";
    static final String J_PARAMS = "params";

    /**
     * Field names inside a record's JSON, including conflict details reported when an upload
     * fails.
     */
    static final String J_TYPE = "type";
    static final String J_CONTENT_JSON = "contentJson";
    static final String J_ASSET_LIST = "assetList";
    static final String J_RECORD = "record";
    static final String J_ID = "id";
    static final String J_ETAG = "eTag";
    static final String J_UNIQUE_KEY = "uniqueKey";
    static final String J_CONFLICT_TYPE = "conflictType";
    static final String J_CONFLICT_RECORD = "conflictRecord";
    static final String J_STATUS = "status";
    static final String J_PARENT_ID = "parentId";

    /**
     * Paging fields of fetch responses: syncToken and watermark for downloads, cursor for
     * children, and beginKey for index fetches, matching the corresponding Result classes.
     */
    static final String J_LIST = "list";
    static final String J_SYNC_TOKEN = "syncToken";
    static final String J_CURSOR = "cursor";
    static final String J_HAS_MORE = "hasMore";
    static final String J_RECORDS = "records";
    static final String J_WATERMARK = "watermark";
    static final String J_BEGIN_KEY = "beginKey";

    /**
     * Wire spellings of Constants.RecordStatus NORMAL and DELETED.
     */
    static final String STATUS_NORMAL = "normal";
    static final String STATUS_DELETED = "deleted";

    /**
     * Keys of the response envelope and of its error details.
     */
    static final String J_RESULT = "result";
    static final String J_DESCRIPTION = "description";
    static final String J_DATA = "data";

    static final String J_CODE = "code";
    static final String J_RETRIABLE = "retriable";

    /**
     * Upper limit on records in one fetch, here 200.
     */
    static final int MAX_RECORDS_FETCH_SIZE = 200;
}
