/*
 * Drives one record through create, update, fetch, child lookup, index range query, incremental
 * download and delete against the stub server, with each step relying on what the earlier steps
 * left behind. The eTag from create feeds the update, and the update's eTag feeds the delete. The
 * sync token from the first download limits what the later downloads return.
 */
package com.xiaomi.opensdk.pdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordOperationsTest {
    @Rule
    public StubRule stub = new StubRule();

    @Test
    public void recordLivesThroughEveryOperation() throws Exception {
        OpenPdcSyncServerAdapter server = stub.adapter(StubServer.TOKEN, "notes");
        // The folder p1 is created first so the note has a parent that exists; it also makes the
        // full download below count two records.
        new CreateOperation(server, "folder", "p1", null, null, new JSONObject()).execute();
        JSONObject content = new JSONObject().put("title", "a").put("rank", 5);
        UploadOperation.Result created = new CreateOperation(server, "note", "n1", "k1", "p1", content).execute();
        assertTrue(created.isSuccess());
        assertEquals(Constants.ConflictType.NONE, created.getConflictType());
        // The update must name this version, and the next assertion expects the server to raise it
        // on every write.
        long eTag = created.getRecord().eTag;

        UploadOperation.Result updated = new UpdateOperation(server, "note", "n1", "k1", "p1",
                new JSONObject().put("title", "b").put("rank", 7), eTag).execute();
        assertTrue(updated.getRecord().eTag > eTag);
        assertEquals("b", new FetchRecordOperation(server, "n1").execute().getRecord().contentJson.getString("title"));

        // Children are asked for under their parent's type, whatever their own.
        FetchChildrenOperation.Result children = new FetchChildrenOperation(server, "folder", "p1", null).execute();
        assertEquals(1, children.getRecordCount());
        assertEquals("n1", children.getRecordAt(0).id);
        // The same parent id asked for under another type yields zero records.
        assertEquals(0, new FetchChildrenOperation(server, "note", "p1", null).execute().getRecordCount());

        // The range 6 to 9 on rank holds the updated rank 7, so only the note matches; the folder
        // was created with empty content and has no rank.
        FetchRecordsByIndexOperation.Result byIndex = new FetchRecordsByIndexOperation(server, "rank",
                new JSONObject().put("rank", 6), new JSONObject().put("rank", 9), false).execute();
        assertEquals(1, byIndex.getRecordCount());

        DownloadOperation.Result download = new DownloadOperation(server, null).execute();
        assertEquals(2, download.getRecordCount());
        // Passing the returned token asks only for changes since that download, and nothing
        // changed in between.
        assertEquals(0, new DownloadOperation(server, download.getSyncToken()).execute().getRecordCount());

        // The delete must name the eTag from the update, not the one from create.
        UploadOperation.Result deleted = new DeleteOperation(server, "note", "n1", updated.getRecord().eTag).execute();
        assertEquals(Constants.RecordStatus.DELETED, deleted.getRecord().status);
        // Under the same token the note comes back again, carrying DELETED status rather than
        // vanishing from the change feed.
        assertEquals(Constants.RecordStatus.DELETED,
                new DownloadOperation(server, download.getSyncToken()).execute().getRecordAt(0).status);
        assertNull(new FetchRecordOperation(server, "missing").execute().getRecord());
        // A deleted note no longer counts as a child of p1.
        assertEquals(0, new FetchChildrenOperation(server, "folder", "p1", null).execute().getRecordCount());
    }
}
