/*
 * Sends the stored statistics events to the server in one JSON POST, and deletes them only after
 * the server confirms. triggerUploadingJob queues an UploadingJob on the local dispatcher. The job
 * reads the stored events from EventDAO and builds a body with the app identity from
 * ApplicationContextHolder and the device id. It posts the body to the host that getHost returns
 * and deletes the sent range only when post returns true. Any failure leaves the events stored for
 * a later upload.
 */
package com.xiaomi.mistatistic.sdk.controller;

import android.content.Context;
import android.provider.Settings;

import com.xiaomi.mistatistic.sdk.data.StatEventPojo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the stored events to the statistics server, and removes them once it took them.
 */
public class RemoteDataUploadManager {
    /**
     * Like the PDC host, the statistics host can be set in a system setting; without it the
     * built-in host is used.
     */
    private static final String HOST_KEY = "com.xiaomi.mistatistic.sdk.host";
    private static final String DEFAULT_HOST = "mistat.openapi.example";
    private static final String UPLOAD_PATH = "/mistats/v1/upload";
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds, so each phase may
     * wait up to 30 seconds.
     */
    private static final int TIMEOUT = 30 * 1000;

    private static final Logger sLogger = new Logger();

    /**
     * The upload runs on the local dispatcher, after the jobs already queued there. The device id
     * is asked for first, so a fetch it needs is queued before the upload.
     */
    public void triggerUploadingJob() {
        new DeviceIDHolder().getDeviceID();
        AsyncJobDispatcher.getLocalDispatcher().addJob(new UploadingJob());
    }

    private static class UploadingJob implements AsyncJobDispatcher.AsyncJob {
        @Override
        public void execute() {
            EventDAO dao = new EventDAO();
            // The same lastId bounds both the read and the later delete, so the delete covers the
            // range that was read even if more events are stored while the upload runs.
            long lastId = dao.getLastEventId();
            List<StatEventPojo> events = dao.getEventsUpTo(lastId);
            // With nothing stored, no request is made.
            if (events.isEmpty()) {
                return;
            }
            try {
                // A false result, from a non-200 status or a status other than ok, deletes
                // nothing, so the same events are sent again in the next upload.
                if (post(getHost(ApplicationContextHolder.getApplicationContext()), buildBody(events))) {
                    dao.deleteEventsUpTo(lastId);
                    sLogger.v("uploaded " + events.size() + " events");
                }
            } catch (IOException e) {
                // A network failure and an unparseable reply both keep the events.
                sLogger.e("upload failed, events kept", e);
            } catch (JSONException e) {
                sLogger.e("upload failed, events kept", e);
            }
        }
    }

    private static String getHost(Context context) {
        String host = Settings.System.getString(context.getContentResolver(), HOST_KEY);
        // Only a missing (null) setting falls back to DEFAULT_HOST.
        return host == null ? DEFAULT_HOST : host;
    }

    /**
     * Builds one JSON object with the app identity fields and an events array made from each
     * event's toJson, in list order.
     */
    private static String buildBody(List<StatEventPojo> events) throws JSONException {
        JSONArray eventsJson = new JSONArray();
        for (StatEventPojo event : events) {
            eventsJson.put(event.toJson());
        }
        JSONObject body = new JSONObject();
        body.put("app_id", ApplicationContextHolder.getAppID());
        body.put("app_key", ApplicationContextHolder.getAppKey());
        body.put("channel", ApplicationContextHolder.getChannel());
        // putOpt leaves version and device_id out of the body when they are null.
        body.putOpt("version", ApplicationContextHolder.getVersion());
        body.putOpt("device_id", new DeviceIDHolder().getDeviceID());
        body.put("events", eventsJson);
        return body.toString();
    }

    /**
     * True when the server answered {"status":"ok"}.
     */
    private static boolean post(String host, String body) throws IOException, JSONException {
        // The URL is always https, with the host followed by UPLOAD_PATH, so the host setting has
        // to be a bare host name, optionally with a port.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://" + host + UPLOAD_PATH).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Any status other than 200, including other 2xx codes, counts as a failed upload, and
            // the reply body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                sLogger.v("upload answered " + conn.getResponseCode());
                return false;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            // optString gives an empty string for a missing status, so that returns false; a body
            // that is not JSON throws JSONException instead.
            return "ok".equals(new JSONObject(answer.toString("UTF-8")).optString("status"));
        } finally {
            // disconnect runs on every path, including the early return and exceptions.
            conn.disconnect();
        }
    }
}
