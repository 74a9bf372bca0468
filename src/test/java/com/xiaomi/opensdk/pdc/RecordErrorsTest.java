/*
 * Checks how single operations report the server's answers. Conflicts by id, unique key and eTag
 * come back with the blocking server record, failure kinds map to error types, and answers without
 * a body or malformed hosts throw SyncException. Children are paged by cursor and index ranges by
 * begin key.
 */
package com.xiaomi.opensdk.pdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordErrorsTest {
    @Rule
    public StubRule stub = new StubRule();

    @Test
    public void conflictsComeBackWithTheServerRecord() throws Exception {
        OpenPdcSyncServerAdapter server = stub.adapter(StubServer.TOKEN, "conflicts");
        JSONObject content = new JSONObject().put("v", 1);
        SyncRecord first = new CreateOperation(server, "t", "a", "ka", null, content).execute().getRecord();
        // b holds key kb so that it can later try to take ka.
        new CreateOperation(server, "t", "b", "kb", null, content).execute();

        UploadOperation.Result sameId = new CreateOperation(server, "t", "a", null, null, content).execute();
        assertEquals(Constants.ConflictType.ID, sameId.getConflictType());
        // The conflict record is the server's a that blocked the create.
        assertEquals("a", sameId.getConflictRecord().id);

        UploadOperation.Result sameKey = new CreateOperation(server, "t", "c", "ka", null, content).execute();
        assertEquals(Constants.ConflictType.UNIQUE_KEY, sameKey.getConflictType());

        // Moves b onto key ka with an eTag taken from a's record, not b's; the key clash is what
        // gets reported.
        UploadOperation.Result keyTaken = new UpdateOperation(server, "t", "b", "ka", null, content,
                sameKey.getConflictRecord().eTag + 1).execute();
        assertEquals(Constants.ConflictType.UNIQUE_KEY, keyTaken.getConflictType());

        // Updating with the current eTag moves a to v 2 and leaves first.eTag stale.
        new UpdateOperation(server, "t", "a", "ka", null, new JSONObject().put("v", 2), first.eTag).execute();
        UploadOperation.Result staleUpdate = new UpdateOperation(server, "t", "a", "ka", null, content, first.eTag).execute();
        assertEquals(Constants.ConflictType.ETAG, staleUpdate.getConflictType());
        // The conflict record carries the server's current content, v 2.
        assertEquals(2, staleUpdate.getConflictRecord().contentJson.getInt("v"));

        UploadOperation.Result staleDelete = new DeleteOperation(server, "t", "a", first.eTag).execute();
        assertEquals(Constants.ConflictType.ETAG, staleDelete.getConflictType());
        // A stale delete still counts as success while reporting the ETAG conflict.
        assertTrue(staleDelete.isSuccess());
    }

    @Test
    public void failuresMapToErrorTypes() throws Exception {
        OpenPdcSyncServerAdapter server = stub.adapter(StubServer.TOKEN, "errors");
        UploadOperation.Result missing = new UpdateOperation(server, "t", "nobody", null, null,
                new JSONObject(), 3).execute();
        // Updating an id the server does not have fails as unretriable.
        assertFalse(missing.isSuccess());
        assertEquals(Constants.ErrorType.UNRETRIABLE_ERROR, missing.getErrorType());

        // A token this server never issued asks the client to resync.
        DownloadOperation.Result resync = new DownloadOperation(server, "never-issued").execute();
        assertEquals(Constants.ErrorType.NEED_RESYNC, resync.getErrorType());

        FetchRecordOperation.Result refused = new FetchRecordOperation(stub.adapter("wrong", "errors"), "x").execute();
        // A refused token comes back as AUTH_FAILED in the result rather than as a thrown
        // exception.
        assertEquals(Constants.ErrorType.AUTH_FAILED, refused.getErrorType());
    }

    @Test
    public void bodilessAnswersAndBadHostsThrowSyncException() throws Exception {
        // Sends every call on to a relative path, which answers 204 with no body.
        HttpsServer bare = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Uses the stub server's SSL context, so the client connects to this server as it does to
        // the stub server.
        bare.setHttpsConfigurator(new HttpsConfigurator(StubServer.sslContext()));
        bare.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                boolean moved = exchange.getRequestURI().getPath().equals("/moved");
                exchange.getResponseHeaders().set("Location", "/moved");
                // A length of -1 sends the headers with no body, for both the 302 and the 204.
                exchange.sendResponseHeaders(moved ? 204 : 302, -1);
                exchange.close();
            }
        });
        bare.start();
        try {
            // The second host has a port that is not a number, so no connection can be made at
            // all.
            for (String host : new String[] {"localhost:" + bare.getAddress().getPort(), "localhost:port"}) {
                Settings.System.putString(stub.context.getContentResolver(), "com.xiaomi.opensdk.pdc.host", host);
                try {
                    // Both the empty 204 after the redirect and the unusable host must throw
                    // SyncException rather than return a result.
                    new FetchRecordOperation(stub.adapter(StubServer.TOKEN, "bare"), "x").execute();
                    fail();
                } catch (SyncException expected) {
                }
                // A relative redirect keeps the host.
                assertEquals(host, Settings.System.getString(stub.context.getContentResolver(),
                        "com.xiaomi.opensdk.pdc.host"));
            }
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void pagesFollowCursorAndBeginKey() throws Exception {
        OpenPdcSyncServerAdapter server = stub.adapter(StubServer.TOKEN, "paging");
        // The folder record that every item names as its parent.
        new CreateOperation(server, "folder", "parent", null, null, new JSONObject()).execute();
        BatchUploadOperation batch = new BatchUploadOperation(server);
        // Two records share each index value, one pair across the page boundary.
        for (int i = 0; i < 205; i++) {
            // Zero padding makes string order match i, and i/2 pairs the items: i000 and i001 have
            // n 0, and so on up to i204, which is alone with n 102.
            batch.add(new CreateOperation(server, "item", String.format("i%03d", i), null, "parent",
                    new JSONObject().put("n", i / 2)));
        }
        BatchUploadOperation.Result created = batch.execute();
        assertEquals(205, created.getSubResultCount());
        // All 205 creates go in one batch call, and the last one succeeds.
        assertTrue(created.getSubResultAt(204).isSuccess());

        FetchChildrenOperation.Result children = new FetchChildrenOperation(server, "folder", "parent", null).execute();
        assertTrue(children.hasMore());
        // 205 children give a full page of 200 with more to come.
        assertEquals(200, children.getRecordCount());
        FetchChildrenOperation.Result rest = new FetchChildrenOperation(server, "folder", "parent",
                children.getCursor()).execute();
        assertEquals(5, rest.getRecordCount());
        // The cursor resumes at i200 with the last 5 children.
        assertEquals("i200", rest.getRecordAt(0).id);

        JSONObject end = new JSONObject().put("n", 0);
        // Walks from n 300 down to n 0, so results come highest n first, with i204 leading.
        FetchRecordsByIndexOperation.Result down = new FetchRecordsByIndexOperation(server, "n",
                new JSONObject().put("n", 300), end, true).execute();
        assertEquals("i204", down.getRecordAt(0).id);
        // The first page ends at i005, whose partner i004 also has n 2, so that pair is split
        // across pages.
        assertEquals("i005", down.getRecordAt(199).id);
        FetchRecordsByIndexOperation.Result lastPage = new FetchRecordsByIndexOperation(server, "n",
                down.getBeginKey(), end, true).execute();
        // Resuming from getBeginKey starts at i004, with no repeat of i005 and no skip, then ends
        // at i000 with nothing more.
        assertEquals("i004", lastPage.getRecordAt(0).id);
        assertEquals(5, lastPage.getRecordCount());
        assertFalse(lastPage.hasMore());
    }
}
