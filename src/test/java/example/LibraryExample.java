/*
 * Walks through the library as an app would use it and prints the results instead of asserting
 * them. It points the host settings at the stub server, sets a user profile, creates and fetches a
 * record, runs a PdcSyncer upload and download through callback clients, round-trips a small asset
 * and queues statistics events. Every adapter and manager shares one DefaultEnvironment built from
 * the Robolectric application context. The settings are written before any client is built, and
 * the server is stopped only after its statistics endpoint has been read back.
 */
package example;

import android.content.Context;
import android.provider.Settings;
import android.util.Pair;

import com.xiaomi.mistatistic.sdk.controller.ApplicationContextHolder;
import com.xiaomi.mistatistic.sdk.controller.AsyncJobDispatcher;
import com.xiaomi.mistatistic.sdk.controller.LocalEventRecorder;
import com.xiaomi.mistatistic.sdk.controller.UploadPolicyEngine;
import com.xiaomi.mistatistic.sdk.data.CustomCountEvent;
import com.xiaomi.opensdk.pdc.Constants;
import com.xiaomi.opensdk.pdc.OpenPdcSyncServerAdapter;
import com.xiaomi.opensdk.pdc.OpenProfileManager;
import com.xiaomi.opensdk.pdc.PdcSyncer;
import com.xiaomi.opensdk.pdc.SyncFactory;
import com.xiaomi.opensdk.pdc.SyncRecord;
import com.xiaomi.opensdk.pdc.UserProfile;
import com.xiaomi.opensdk.pdc.asset.AssetEntity;
import com.xiaomi.opensdk.pdc.asset.AssetFileMaster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

/**
 * The library used as an app would use it, against the stub server. Not a test: run it with
 * mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        // The host's part: a server, the host settings and the statistics init.
        StubServer server = StubServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), "com.xiaomi.opensdk.pdc.host", server.getHost());
        Settings.System.putString(context.getContentResolver(), "com.xiaomi.mistatistic.sdk.host", server.getHost());
        // The statistics calls at the end of the run happen under this init.
        ApplicationContextHolder.init(context, "example-app", "example-key", "example-channel");
        OpenPdcSyncServerAdapter.DefaultEnvironment env = new OpenPdcSyncServerAdapter.DefaultEnvironment(context);

        OpenProfileManager profiles = new OpenProfileManager(env, "example-client", StubServer.TOKEN);
        profiles.setProfile(new UserProfile(631152000000L, UserProfile.Gender.FEMALE));
        System.out.println("profile: " + profiles.getUserProfile());

        OpenPdcSyncServerAdapter notes = new OpenPdcSyncServerAdapter(env, "example-client", StubServer.TOKEN,
                "example-app", "notes");
        SyncFactory factory = new SyncFactory(notes);
        System.out.println("create: " + factory.create("note", "first", null, null,
                new JSONObject().put("text", "hello")).getRecord());
        System.out.println("fetch: " + factory.fetchRecord("first").getRecord());

        // The upload client drains this queue: each poll removes one record, and an empty queue
        // makes getNextLocalRecord return null.
        final LinkedList<SyncRecord> local = new LinkedList<SyncRecord>();
        for (int i = 0; i < 3; i++) {
            // Three new note records that differ only by n in their content.
            local.add(PdcSyncer.newSyncRecordForCreate(null, null, null, "note", new JSONObject().put("n", i), null));
        }
        PdcSyncer syncer = new PdcSyncer(context);
        boolean uploaded = syncer.upload(notes, new PdcSyncer.UploadClient() {
            public boolean onBeginUpload() { return true; }
            public void onEndUpload() { }
            public Pair<Long, SyncRecord> getNextLocalRecord() {
                // The local id is the queue size before the poll, so the ids run 3, 2, 1.
                return local.isEmpty() ? null : new Pair<Long, SyncRecord>((long) local.size(), local.poll());
            }
            public void onRecordUploaded(Long localId, SyncRecord localRecord, SyncRecord serverRecord) {
                System.out.println("uploaded " + localId + " as " + serverRecord.id);
            }
            public SyncRecord onUploadConflict(Long localId, Constants.ConflictType type, SyncRecord l, SyncRecord s) {
                return null;
            }
            public SyncRecord onInvalidRecord(Long localId, SyncRecord l, Constants.ErrorType errorType) {
                return null;
            }
            public void onServiceUnavailable(long retryAfterMills) { }
        });
        System.out.println("upload: " + uploaded);
        boolean downloaded = syncer.download(notes, new PdcSyncer.DownloadClient() {
            public boolean onBeginDownload() { return true; }
            public void onEndDownload() { }
            public void onResync() { }
            // Prints each record as it arrives; the boolean that download returns is printed after
            // all callbacks.
            public void onRecordDownloaded(SyncRecord record) {
                System.out.println("downloaded " + record);
            }
            public void onServiceUnavailable(long retryAfterMills) { }
        });
        System.out.println("download: " + downloaded);

        File photo = File.createTempFile("photo", ".bin");
        Files.write(photo.toPath(), "a small photo".getBytes("UTF-8"));
        // The asset goes into the notes space, and its download below names the record id "first"
        // created earlier.
        AssetEntity asset = AssetFileMaster.getInstance(context).upload("photo", notes, photo, null);
        System.out.println("asset upload: " + asset);
        File copy = new File(photo.getPath() + ".copy");
        AssetFileMaster.getInstance(context).download("first", asset, notes, copy, null);
        System.out.println("asset download equal: " + Arrays.equals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(copy.toPath())));
        photo.delete();
        copy.delete();

        // Queues exactly UPLOAD_BATCH_SIZE events, one full batch.
        for (int i = 0; i < UploadPolicyEngine.UPLOAD_BATCH_SIZE; i++) {
            LocalEventRecorder.insertEvent(new CustomCountEvent("example", "tap"));
        }
        // Waits for three no-op jobs in turn on the local dispatcher, which gives work already
        // queued there time to run before the server is read.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncJobDispatcher.getLocalDispatcher().addJob(new AsyncJobDispatcher.AsyncJob() {
                public void execute() { done.countDown(); }
            });
            done.await();
        }
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response body as one token.
        System.out.println("statistics server took: " + new java.util.Scanner(new java.net.URL(
                "https://" + server.getHost() + "/mistats/v1/uploads").openStream()).useDelimiter("\\A").next());
        server.stop();
    }
}
