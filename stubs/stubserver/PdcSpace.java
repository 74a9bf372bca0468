/*
 * Part of the stub server (see StubServer): the records of one app and space, in memory.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PdcSpace {
    /** The key of an index page's beginKey that names the id of the page's first record. */
    private static final String BEGIN_ID = "beginId";

    /** Raised on every change; a record's eTag is the version of its last change. */
    private long mVersion = 0;
    private int mNextId = 1;
    private final Map<String, JSONObject> mRecords = new LinkedHashMap<String, JSONObject>();
    /** Each sync token issued, with the version it continues after. */
    private final Map<String, Long> mSyncTokens = new HashMap<String, Long>();

    StubServer.Reply create(JSONObject record) throws JSONException {
        if (!record.has("type") || !record.has("contentJson")) {
            return StubServer.Reply.pdcError(400, 11000, "type and contentJson are required");
        }
        String id = record.optString("id", null);
        if (id != null && isNormal(mRecords.get(id))) {
            return conflict("id", mRecords.get(id));
        }
        JSONObject holder = holderOfUniqueKey(record.optString("uniqueKey", null), id);
        if (holder != null) {
            return conflict("uniqueKey", holder);
        }
        if (id == null) {
            do {
                id = "r" + mNextId++;
            } while (mRecords.containsKey(id));
        }
        JSONObject stored = copyFields(record, new JSONObject().put("id", id));
        return changed(stored.put("status", "normal"));
    }

    StubServer.Reply update(String id, long eTag, JSONObject record) throws JSONException {
        JSONObject existing = mRecords.get(id);
        if (!isNormal(existing)) {
            return StubServer.Reply.pdcError(400, 11001, "no record " + id);
        }
        if (existing.getLong("eTag") != eTag) {
            return conflict("eTag", existing);
        }
        JSONObject holder = holderOfUniqueKey(record.optString("uniqueKey", null), id);
        if (holder != null) {
            return conflict("uniqueKey", holder);
        }
        return changed(copyFields(record, new JSONObject().put("id", id)).put("status", "normal"));
    }

    StubServer.Reply delete(String id, long eTag) throws JSONException {
        JSONObject existing = mRecords.get(id);
        if (!isNormal(existing)) {
            return StubServer.Reply.pdcError(400, 11001, "no record " + id);
        }
        if (existing.getLong("eTag") != eTag) {
            return conflict("eTag", existing);
        }
        return changed(new JSONObject().put("id", id).put("type", existing.get("type"))
                .put("status", "deleted"));
    }

    StubServer.Reply fetch(String id) throws JSONException {
        JSONObject data = new JSONObject();
        data.putOpt("record", mRecords.get(id));
        return StubServer.Reply.pdcOk(data);
    }

    /** Changes after the token's version, oldest first; no token starts from the beginning. */
    StubServer.Reply download(String syncToken, int limit) throws JSONException {
        long since = 0;
        if (syncToken != null) {
            if (!mSyncTokens.containsKey(syncToken)) {
                return StubServer.Reply.pdcError(400, 11003, "unknown syncToken, resync");
            }
            since = mSyncTokens.get(syncToken);
        }
        List<JSONObject> changes = new ArrayList<JSONObject>();
        for (JSONObject record : mRecords.values()) {
            if (record.getLong("eTag") > since) {
                changes.add(record);
            }
        }
        sort(changes, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("eTag"), b.optLong("eTag"));
            }
        });
        List<JSONObject> page = changes.subList(0, Math.min(limit, changes.size()));
        boolean hasMore = page.size() < changes.size();
        long next = hasMore ? page.get(page.size() - 1).getLong("eTag") : mVersion;
        String token = "st" + mSyncTokens.size() + "_" + next;
        mSyncTokens.put(token, next);
        return StubServer.Reply.pdcOk(new JSONObject().put("records", new JSONArray(page))
                .put("hasMore", hasMore).put("syncToken", token).put("watermark", next));
    }

    /**
     * Normal records under the normal parent of this id and type (the parent's, not theirs), by
     * id, after the cursor (the last id sent); none when there is no such parent.
     */
    StubServer.Reply children(String parentId, String type, String cursor, int limit)
            throws JSONException {
        List<JSONObject> children = new ArrayList<JSONObject>();
        JSONObject parent = mRecords.get(parentId);
        boolean parentFound = isNormal(parent) && parent.getString("type").equals(type);
        for (JSONObject record : mRecords.values()) {
            if (parentFound && isNormal(record) && parentId.equals(record.optString("parentId", null))
                    && (cursor == null || record.getString("id").compareTo(cursor) > 0)) {
                children.add(record);
            }
        }
        sort(children, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("id").compareTo(b.optString("id"));
            }
        });
        List<JSONObject> page = children.subList(0, Math.min(limit, children.size()));
        JSONObject data = new JSONObject().put("records", new JSONArray(page))
                .put("hasMore", page.size() < children.size());
        if (!page.isEmpty()) {
            data.put("cursor", page.get(page.size() - 1).getString("id"));
        }
        return StubServer.Reply.pdcOk(data);
    }

    /**
     * Normal records whose contentJson holds indexName, ordered by that value and then by id
     * (reversed on isReverse) from beginKey to endKey, both included. hasMore comes with the next
     * page's beginKey, which also names the id of the first record not sent, so that records of
     * one value go on across pages.
     */
    StubServer.Reply index(final String indexName, JSONObject beginKey, JSONObject endKey,
            boolean isReverse, int limit) throws JSONException {
        final int direction = isReverse ? -1 : 1;
        Object begin = beginKey.opt(indexName);
        String beginId = beginKey.optString(BEGIN_ID, null);
        Object end = endKey.opt(indexName);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject record : mRecords.values()) {
            JSONObject content = isNormal(record) ? record.optJSONObject("contentJson") : null;
            Object value = content == null ? null : content.opt(indexName);
            int fromBegin = value == null || begin == null ? 0 : compareValues(value, begin) * direction;
            if (value != null && fromBegin >= 0 && (fromBegin > 0 || beginId == null
                    || record.getString("id").compareTo(beginId) * direction >= 0)
                    && (end == null || compareValues(value, end) * direction <= 0)) {
                found.add(record);
            }
        }
        sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int byValue = compareValues(a.optJSONObject("contentJson").opt(indexName),
                        b.optJSONObject("contentJson").opt(indexName));
                return direction * (byValue != 0 ? byValue : a.optString("id").compareTo(b.optString("id")));
            }
        });
        List<JSONObject> page = found.subList(0, Math.min(limit, found.size()));
        JSONObject data = new JSONObject().put("records", new JSONArray(page))
                .put("hasMore", page.size() < found.size());
        if (page.size() < found.size()) {
            JSONObject next = found.get(page.size());
            data.put("beginKey", new JSONObject().put(indexName, next.getJSONObject("contentJson").get(indexName))
                    .put(BEGIN_ID, next.getString("id")));
        }
        return StubServer.Reply.pdcOk(data);
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static void sort(List<JSONObject> records, Comparator<JSONObject> order) {
        Collections.sort(records, order);
    }

    private StubServer.Reply changed(JSONObject record) throws JSONException {
        record.put("eTag", ++mVersion);
        mRecords.put(record.getString("id"), record);
        return StubServer.Reply.pdcOk(new JSONObject().put("conflictType", "none").put("record", record));
    }

    private static StubServer.Reply conflict(String conflictType, JSONObject serverRecord)
            throws JSONException {
        return StubServer.Reply.pdcOk(new JSONObject().put("conflictType", conflictType)
                .put("conflictRecord", serverRecord));
    }

    private JSONObject holderOfUniqueKey(String uniqueKey, String exceptId) {
        if (uniqueKey == null) {
            return null;
        }
        for (JSONObject record : mRecords.values()) {
            if (isNormal(record) && uniqueKey.equals(record.optString("uniqueKey", null))
                    && !record.optString("id").equals(exceptId)) {
                return record;
            }
        }
        return null;
    }

    private static boolean isNormal(JSONObject record) {
        return record != null && "normal".equals(record.optString("status"));
    }

    private static JSONObject copyFields(JSONObject from, JSONObject to) throws JSONException {
        for (String field : new String[] { "type", "uniqueKey", "parentId", "contentJson", "assetList" }) {
            to.putOpt(field, from.opt(field));
        }
        return to;
    }
}
