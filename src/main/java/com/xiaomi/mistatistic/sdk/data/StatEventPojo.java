/*
 * A flat record with public mutable fields, used by both storage and upload. Every event type maps
 * into it, and toJson builds the per-event object placed in the upload's events array.
 */
package com.xiaomi.mistatistic.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event as it is stored and uploaded.
 */
public class StatEventPojo {
    public String category;
    public String key;
    public String type;
    public String value;
    public long timestamp;

    public StatEventPojo(String category, String key, String type, String value, long timestamp) {
        this.category = category;
        this.key = key;
        this.type = type;
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * value is always written as a string, even for counts and session times, while timestamp is
     * written as a number.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("category", category).put("key", key).put("type", type)
                .put("value", value).put("timestamp", timestamp);
    }
}
