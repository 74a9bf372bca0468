/*
 * Drives PdcSyncer's upload and download loops against the stub server. A recording Client serves
 * queued local records and logs every callback, and an Adapter subclass counts batch uploads and
 * can fail them. The tests cover batching, per-record conflict and invalid outcomes, token
 * refusal, a daily upload quota, waiting between retriable failures, download that keeps its sync
 * point, and resync when a server does not know the stored token.
 */
package com.xiaomi.opensdk.pdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Pair;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PdcSyncerTest {
    @Rule
    public StubRule stub = new StubRule();

    /** Hands out queued records and writes down every callback. */
    static class Client implements PdcSyncer.UploadClient, PdcSyncer.DownloadClient {
        /**
         * Local records waiting to go up, handed out oldest first.
         */
        final LinkedList<SyncRecord> queue = new LinkedList<SyncRecord>();
        final List<String> events = new ArrayList<String>();
        final List<SyncRecord> received = new ArrayList<SyncRecord>();
        /**
         * Answer from onBeginUpload; false makes each upload stop before sending anything.
         */
        boolean begin = true;
        /**
         * Returned by the next onUploadConflict and then cleared, so only the first conflict gets
         * a replacement record.
         */
        SyncRecord answerToConflict;

        public boolean onBeginUpload() {
            events.add("begin");
            return begin;
        }

        public void onEndUpload() {
        }

        public Pair<Long, SyncRecord> getNextLocalRecord() {
            // The size is read before poll, so local ids count down: with 12 queued, the first
            // record gets 12 and the last gets 1.
            return queue.isEmpty() ? null : new Pair<Long, SyncRecord>((long) queue.size(), queue.poll());
        }

        public void onRecordUploaded(Long localId, SyncRecord localRecord, SyncRecord serverRecord) {
            // Logged by the server's id, which is what the assertions compare.
            events.add("uploaded " + serverRecord.id);
        }

        public SyncRecord onUploadConflict(Long localId, Constants.ConflictType type, SyncRecord local, SyncRecord server) {
            // The enum name comes first, giving entries such as ETAG a.
            events.add(type + " " + local.id);
            SyncRecord answer = answerToConflict;
            answerToConflict = null;
            return answer;
        }

        public SyncRecord onInvalidRecord(Long localId, SyncRecord local, Constants.ErrorType errorType) {
            events.add("invalid " + local.id);
            // Returning null sends no replacement for the invalid record.
            return null;
        }

        public void onServiceUnavailable(long retryAfterMills) {
            events.add("unavailable " + retryAfterMills);
        }

        public boolean onBeginDownload() {
            return true;
        }

        public void onEndDownload() {
        }

        public void onResync() {
            events.add("resync");
        }

        public void onRecordDownloaded(SyncRecord record) {
            received.add(record);
        }
    }

    private static SyncRecord newRecord(String id, String uniqueKey) throws Exception {
        // A record for creating, with type t, content holding its own id, and the given unique
        // key.
        return PdcSyncer.newSyncRecordForCreate(id, uniqueKey, null, "t", new JSONObject().put("id", id), null);
    }

    /** Counts the batches it sends, which fail as retriable when busy; its download always does. */
    class Adapter extends OpenPdcSyncServerAdapter {
        int batches;
        boolean busy;

        Adapter(String spaceId) {
            // Built like the rule's adapters, with the accepted token, on the space id the test
            // names.
            super(new DefaultEnvironment(stub.context), "client", StubServer.TOKEN, "app", spaceId);
        }

        @Override
        public BatchUploadOperation.Result batchUpload(BatchUploadOperation operation) throws SyncException {
            batches++;
            // When busy, the batch fails as retriable with 120000 as the retry time and never
            // reaches the server, though the count still goes up.
            return busy ? new BatchUploadOperation.Result(false, "busy", Constants.ErrorType.RETRIABLE_ERROR, 120000,
                    null, null) : super.batchUpload(operation);
        }

        @Override
        public DownloadOperation.Result download(DownloadOperation operation) {
            // Download never reaches the server; every call fails as retriable with the same
            // 120000.
            return new DownloadOperation.Result(false, "busy", Constants.ErrorType.RETRIABLE_ERROR, 120000, null,
                    0, null, false, null);
        }
    }

    @Test
    public void uploadSendsEveryRecordInBatches() throws Exception {
        Adapter server = new Adapter("upload");
        Client client = new Client();
        for (int i = 0; i < 12; i++) {
            client.queue.add(newRecord("r" + i, null));
        }
        // A batch size of 5 over 12 records gives batches of 5, 5 and 2, hence three.
        assertTrue(new PdcSyncer(stub.context).upload(server, 5, client));
        assertEquals(3, server.batches);
        // One begin plus one uploaded entry per record.
        assertEquals(13, client.events.size());
        assertEquals("uploaded r11", client.events.get(12));
        // Reading the same space back through a plain adapter finds all 12 stored.
        assertEquals(12, new DownloadOperation(stub.adapter(StubServer.TOKEN, "upload"), null).execute().getRecordCount());
    }

    @Test
    public void uploadReportsConflictsAndInvalidRecords() throws Exception {
        OpenPdcSyncServerAdapter server = stub.adapter(StubServer.TOKEN, "conflicts");
        SyncRecord a = new CreateOperation(server, "t", "a", "ka", null, new JSONObject()).execute().getRecord();
        // Moves a on the server to a newer eTag, so the queued update carrying a.eTag is stale.
        new UpdateOperation(server, "t", "a", "ka", null, new JSONObject().put("v", 2), a.eTag).execute();

        Client client = new Client();
        // Queued so that each conflict kind occurs once: a duplicate id, a unique key ka already
        // held by a, and a stale eTag on a; the delete targets an id the server never had.
        client.queue.add(newRecord("a", null));
        client.queue.add(newRecord("c", "ka"));
        client.queue.add(PdcSyncer.newSyncRecordForUpdate(a.eTag, "a", "ka", null, "t", new JSONObject(), null));
        client.queue.add(PdcSyncer.newSyncRecordForDelete(7, "ghost", "t"));
        // Given back at the first conflict, the duplicate id a, as a new record to upload.
        client.answerToConflict = newRecord("a2", null);
        assertTrue(new PdcSyncer(stub.context).upload(server, client));

        // The replacement a2 is uploaded after every queued record has been dealt with, and
        // deleting an unknown id comes back as invalid rather than as a conflict.
        assertEquals("[begin, ID a, UNIQUE_KEY c, ETAG a, invalid ghost, uploaded a2]", client.events.toString());
    }

    @Test
    public void refusedTokenFailsTheUpload() throws Exception {
        Client client = new Client();
        client.queue.add(newRecord("a", null));
        // A refused token ends the upload with false right after begin, with no record callbacks
        // and no onServiceUnavailable.
        assertFalse(new PdcSyncer(stub.context).upload(stub.adapter("wrong", "refused"), client));
        assertEquals("[begin]", client.events.toString());
    }

    @Test
    public void dailyQuotaRefusesTheThousandAndFirstUpload() throws Exception {
        PdcSyncer syncer = new PdcSyncer(stub.context);
        Client client = new Client();
        // Each call stops at onBeginUpload, so it logs only begin and sends nothing.
        client.begin = false;
        for (int i = 0; i < 1000; i++) {
            syncer.upload(stub.adapter(StubServer.TOKEN, "quota"), client);
        }
        // All 1000 calls reached the client even though none of them sent anything.
        assertEquals(1000, client.events.size());
        assertFalse(syncer.upload(stub.adapter(StubServer.TOKEN, "quota"), client));
        // The next call is refused before onBeginUpload: it returns false and adds no begin entry.
        assertEquals(1000, client.events.size());
    }

    @Test
    public void uploadPausesBetweenRetriableBatchFailuresThenGivesUp() throws Exception {
        Adapter server = new Adapter("busy");
        server.busy = true;
        Client client = new Client();
        client.queue.add(newRecord("a", null));
        long start = System.currentTimeMillis();
        assertFalse(new PdcSyncer(stub.context).upload(server, client));
        // The three tries are spread over at least 25 seconds, so the syncer waits between them.
        assertTrue(System.currentTimeMillis() - start >= 25000);
        assertEquals(3, server.batches);
        // onServiceUnavailable is called once, with the adapter's 120000, and no record callback
        // runs.
        assertEquals("[begin, unavailable 120000]", client.events.toString());
    }

    @Test
    public void downloadPagesThroughChangesAndKeepsTheToken() throws Exception {
        OpenPdcSyncServerAdapter server = stub.adapter(StubServer.TOKEN, "download");
        BatchUploadOperation batch = new BatchUploadOperation(server);
        for (int i = 0; i < 203; i++) {
            batch.add(new CreateOperation(server, "t", null, null, null, new JSONObject().put("n", i)));
        }
        // One batch call creates all 203, so they are stored in order of n.
        batch.execute();
        PdcSyncer syncer = new PdcSyncer(stub.context);
        Client client = new Client();
        assertTrue(syncer.download(server, client));
        assertEquals(203, client.received.size());
        // Every record arrives in order, so the last one has n 202.
        assertEquals(202, client.received.get(202).contentJson.getInt("n"));

        new CreateOperation(server, "t", "late", null, null, new JSONObject()).execute();
        // The same syncer downloads again and gets only the one new record, so it kept the sync
        // point from the first download.
        assertTrue(syncer.download(server, client));
        assertEquals(204, client.received.size());
        assertEquals("late", client.received.get(203).id);
    }

    @Test
    public void downloadGivesUpAfterThreeRetriableFailures() throws Exception {
        Client client = new Client();
        assertFalse(new PdcSyncer(stub.context).download(new Adapter("busy"), client));
        // Only the adapter's failure is reported, once, with its 120000, and no record arrives.
        assertEquals("[unavailable 120000]", client.events.toString());
    }

    @Test
    public void unknownTokenMakesTheClientResync() throws Exception {
        OpenPdcSyncServerAdapter server = stub.adapter(StubServer.TOKEN, "resync");
        new CreateOperation(server, "t", "old", null, null, new JSONObject()).execute();
        PdcSyncer syncer = new PdcSyncer(stub.context);
        Client client = new Client();
        // Gives the syncer a token from this server.
        syncer.download(server, client);

        // Another server that never issued the stored token.
        StubServer other = StubServer.start(0);
        try {
            Settings.System.putString(stub.context.getContentResolver(), "com.xiaomi.opensdk.pdc.host", other.getHost());
            // Sent after the host change, so this record exists only on the other server.
            new CreateOperation(server, "t", "new", null, null, new JSONObject()).execute();
            assertTrue(syncer.download(server, client));
            // The stored token is unknown there, so the client is told to resync; the call still
            // returns true and no record is delivered.
            assertEquals("[resync]", client.events.toString());
            assertEquals(1, client.received.size());

            assertTrue(syncer.download(server, client));
            // The next download starts over on the other server and delivers its only record, new.
            assertEquals("new", client.received.get(1).id);
        } finally {
            other.stop();
        }
    }
}
