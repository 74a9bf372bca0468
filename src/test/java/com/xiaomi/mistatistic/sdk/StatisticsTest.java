/*
 * Tests the statistics SDK on Robolectric against the stub HTTPS server that StubRule supplies.
 * Events given to LocalEventRecorder are stored through jobs on the local dispatcher, so each test
 * calls drain before reading the EventDAO table. The tests check that a full batch is uploaded and
 * then deleted, that monitored connections add one HTTP event each, and that the device id is
 * worked out once in the background and then kept in preferences. init runs before every test, so
 * the holder has a context and app id and the device reports an IMEI.
 */
package com.xiaomi.mistatistic.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.xiaomi.mistatistic.sdk.controller.ApplicationContextHolder;
import com.xiaomi.mistatistic.sdk.controller.AsyncJobDispatcher;
import com.xiaomi.mistatistic.sdk.controller.DeviceIDHolder;
import com.xiaomi.mistatistic.sdk.controller.EventDAO;
import com.xiaomi.mistatistic.sdk.controller.LocalEventRecorder;
import com.xiaomi.mistatistic.sdk.controller.PrefPersistUtils;
import com.xiaomi.mistatistic.sdk.controller.UploadPolicyEngine;
import com.xiaomi.mistatistic.sdk.data.CustomCountEvent;
import com.xiaomi.mistatistic.sdk.data.CustomIncrementalEvent;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;
import com.xiaomi.mistatistic.sdk.data.PVEvent;
import com.xiaomi.mistatistic.sdk.data.SessionEvent;
import com.xiaomi.mistatistic.sdk.data.StatEventPojo;
import com.xiaomi.mistatistic.sdk.network.MIHttpConnection;
import com.xiaomi.mistatistic.sdk.network.MIHttpsConnection;
import com.xiaomi.opensdk.pdc.StubRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Rule
    public StubRule stub = new StubRule();

    @Before
    public void init() {
        // The app id set here is what the upload test later finds as app_id in the uploaded data.
        ApplicationContextHolder.init(stub.context, "app-1", "key-1", "channel-1");
        // A device with an IMEI, so the device id is computed without polling for one.
        shadowOf((TelephonyManager) stub.context.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
    }

    /** Waits until the jobs queued so far, and the jobs they queue, have run. */
    private static void drain() throws Exception {
        // Each round queues a marker job and waits for it, which covers every job queued ahead of
        // it; three rounds let jobs queued by those jobs, such as an upload started by an insert,
        // finish too.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncJobDispatcher.getLocalDispatcher().addJob(new AsyncJobDispatcher.AsyncJob() {
                public void execute() {
                    done.countDown();
                }
            });
            // Times out and fails rather than hanging if the dispatcher stops running jobs.
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
    }

    private static List<StatEventPojo> stored() {
        EventDAO dao = new EventDAO();
        // Asks for every event up to the newest id, which is the whole table; the tests index the
        // list in insert order.
        return dao.getEventsUpTo(dao.getLastEventId());
    }

    /** The next getDeviceID starts as in a new process. */
    private static void forgetDeviceId() throws Exception {
        Field cached = DeviceIDHolder.class.getDeclaredField("sDeviceID");
        // setAccessible lets the test write the field whatever its access, and the null target in
        // set works because the field is static.
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private String statsUrl() {
        // A GET on this path returns everything uploaded so far, which the upload test reads back.
        return "https://" + stub.server.getHost() + "/mistats/v1/uploads";
    }

    @Test
    public void insertEventStoresEachKind() throws Exception {
        LocalEventRecorder.insertEvent(new PVEvent("home", "launcher"));
        LocalEventRecorder.insertEvent(new SessionEvent(1000, 2000));
        LocalEventRecorder.insertEvent(new CustomCountEvent("c", "k"));
        LocalEventRecorder.insertEvent(new CustomIncrementalEvent("c", "k", 5));
        LocalEventRecorder.insertEvent(new CustomCountEvent(HttpEvent.CATEGORY, "http://a/"));
        LocalEventRecorder.insertEvent(new HttpEvent("http://a/", 10));
        LocalEventRecorder.insertEvent(new HttpEvent("http://a/", 20));
        drain();
        List<StatEventPojo> events = stored();
        // Seven inserts leave six rows: the two HttpEvents for the same URL share one row, while
        // the count event under the same category and URL keeps its own row at index 4.
        assertEquals(6, events.size());
        assertEquals("count", events.get(4).type);
        // The shared row holds the later cost_time, 20 rather than 10.
        assertEquals(20, new JSONObject(events.get(5).value).getInt("cost_time"));
    }

    @Test
    public void batchOfEventsIsUploadedAndRemoved() throws Exception {
        // Starts without a cached id, so the device_id in the upload must equal the one computed
        // during this test.
        forgetDeviceId();
        // Exactly UPLOAD_BATCH_SIZE inserts and no explicit upload call; the test expects that
        // alone to send one batch.
        for (int i = 0; i < UploadPolicyEngine.UPLOAD_BATCH_SIZE; i++) {
            LocalEventRecorder.insertEvent(new CustomCountEvent("c", "k" + i));
        }
        drain();
        // An empty table shows the uploaded events were removed once the server accepted them.
        assertEquals(0, stored().size());
        HttpsURLConnection conn = (HttpsURLConnection) new URL(statsUrl()).openConnection();
        // \\A matches only at the start of input, so the Scanner returns the whole body as one
        // token.
        JSONArray uploads = new JSONObject(new Scanner(conn.getInputStream()).useDelimiter("\\A").next())
                .getJSONArray("uploads");
        assertEquals(1, uploads.length());
        assertEquals("app-1", uploads.getJSONObject(0).getString("app_id"));
        assertEquals(new DeviceIDHolder().getDeviceID(), uploads.getJSONObject(0).getString("device_id"));
        assertEquals(UploadPolicyEngine.UPLOAD_BATCH_SIZE, uploads.getJSONObject(0).getJSONArray("events").length());
    }

    @Test
    public void failedUploadKeepsTheEvents() throws Exception {
        // Points the stats host at port 1 on localhost, which the monitored-connection test
        // expects to refuse, so the upload cannot connect.
        Settings.System.putString(stub.context.getContentResolver(), StubRule.STATS_HOST_KEY, "localhost:1");
        for (int i = 0; i < UploadPolicyEngine.UPLOAD_BATCH_SIZE; i++) {
            LocalEventRecorder.insertEvent(new CustomCountEvent("c", "k" + i));
        }
        drain();
        // The failed upload leaves the whole batch in the table.
        assertEquals(UploadPolicyEngine.UPLOAD_BATCH_SIZE, stored().size());
    }

    /** Closing the answer stores the event; the disconnect after it changes nothing. */
    private static void readCloseAndDisconnect(HttpURLConnection monitored) throws Exception {
        assertEquals(200, monitored.getResponseCode());
        InputStream in = monitored.getInputStream();
        // The body is read to the end before close, as a normal caller would.
        while (in.read() != -1) {
        }
        in.close();
        drain();
        String url = monitored.getURL().toString();
        // Taken after close and drain, so it is the value that closing produced.
        String value = new EventDAO().queryCustomEvent(HttpEvent.CATEGORY, url).value;
        // The pause makes a second recording at disconnect differ in timing, so the equality check
        // below would catch it.
        Thread.sleep(20);
        monitored.disconnect();
        drain();
        assertEquals(value, new EventDAO().queryCustomEvent(HttpEvent.CATEGORY, url).value);
    }

    @Test
    public void monitoredConnectionsRecordOneEventEach() throws Exception {
        // Different query strings give each connection its own URL, so their events cannot share a
        // row the way same-URL HTTP events do.
        readCloseAndDisconnect(new MIHttpsConnection((HttpsURLConnection) new URL(statsUrl() + "?n=1").openConnection()));
        readCloseAndDisconnect(new MIHttpConnection((HttpURLConnection) new URL(statsUrl() + "?n=2").openConnection()));

        MIHttpsConnection refused = new MIHttpsConnection((HttpsURLConnection) new URL("https://localhost:1/").openConnection());
        try {
            // Connecting to the refusing port throws; the test only needs the event this leaves
            // behind.
            refused.connect();
        } catch (IOException expected) {
        }
        // Disconnect after a failed connect must still leave exactly one event, carrying the
        // exception's simple class name.
        refused.disconnect();
        drain();

        List<StatEventPojo> events = stored();
        // One event per connection: two answered with 200 and one refused.
        assertEquals(3, events.size());
        assertEquals(200, new JSONObject(events.get(0).value).getInt("response_code"));
        assertEquals(200, new JSONObject(events.get(1).value).getInt("response_code"));
        assertEquals("ConnectException", new JSONObject(events.get(2).value).getString("exception"));
    }

    @Test
    public void deviceIdIsComputedOnceAndKept() throws Exception {
        // With the IMEI from init, the Android id and the serial all set, the id has fixed inputs
        // and so a fixed value.
        Settings.Secure.putString(stub.context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "serial-9");
        forgetDeviceId();
        // The first call returns null because the id is computed by a dispatcher job, not on the
        // calling thread.
        assertNull(new DeviceIDHolder().getDeviceID());
        drain();
        // The SHA-1 of IMEI, Android id and serial, joined.
        String id = new DeviceIDHolder().getDeviceID();
        assertEquals("93220B1922D34A81DF91169B8F8BAB55E1B4E714", id);
        // The computed id is also saved in preferences under device_id.
        assertEquals(id, PrefPersistUtils.getString(stub.context, "device_id", ""));

        forgetDeviceId();
        // A saved id with the cache cleared, as a restarted process would find it.
        PrefPersistUtils.putString(stub.context, "device_id", "kept-id");
        // Starts the lookup again; its return value is not checked.
        new DeviceIDHolder().getDeviceID();
        drain();
        // The saved value is used as it is instead of being recomputed from the same inputs.
        assertEquals("kept-id", new DeviceIDHolder().getDeviceID());
    }
}
