/*
 * Holds the measurements of one HTTP request and renders them as a JSON string in the value of a
 * StatEventPojo, with the url as the key. Three public constructors cover a timed request without
 * a status, a timed request with bytes and a status, and a failed request; all of them feed one
 * private constructor.
 */
package com.xiaomi.mistatistic.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One monitored HTTP request: its time, and its status and bytes, or the exception that ended
 * it. Stored under the url, so a later request to the same url replaces it.
 */
public class HttpEvent extends AbstractEvent {
    public static final String CATEGORY = "mistat_http";

    private final String mUrl;
    private final long mCostTime;
    private final long mFlow;
    private final int mResponseCode;
    private final String mException;

    public HttpEvent(String url, long costTime) {
        this(url, costTime, 0L, -1, null);
    }

    public HttpEvent(String url, long costTime, long flow, int responseCode) {
        this(url, costTime, flow, responseCode, null);
    }

    public HttpEvent(String url, String exception) {
        // A failed request has no duration, so cost_time is stored as -1 and flow as 0.
        this(url, -1L, 0L, -1, exception);
    }

    private HttpEvent(String url, long costTime, long flow, int responseCode, String exception) {
        mUrl = url;
        mCostTime = costTime;
        mFlow = flow;
        mResponseCode = responseCode;
        mException = exception;
    }

    @Override
    public StatEventPojo toPojo() {
        JSONObject value = new JSONObject();
        try {
            value.put("cost_time", mCostTime).put("flow", mFlow);
            // -1 marks an unknown status, so the key is left out rather than written as -1. For
            // example, cost 350, flow 0 and code 200 give
            // {"cost_time":350,"flow":0,"response_code":200}.
            if (mResponseCode != -1)
                value.put("response_code", mResponseCode);
            // putOpt leaves exception out when it is null, so timed events carry no exception key.
            value.putOpt("exception", mException);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new StatEventPojo(CATEGORY, mUrl, "http", value.toString(), mTimestamp);
    }
}
