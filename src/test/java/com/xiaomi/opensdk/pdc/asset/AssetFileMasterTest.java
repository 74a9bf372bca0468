/*
 * Tests the asset upload and download path end to end against the stub server, both through the
 * AssetFileMaster facade and through OpenFileMaster with an AssetRequesterImpl. Test files hold
 * random bytes from a seed, so equal seeds give equal content. The server's block POST count shows
 * which blocks were sent and which were skipped. Progress records listener callbacks and can
 * interrupt the thread partway through a transfer; a later call on a new master then shows what
 * state survived. Requester subclasses inject failures at the commit step, at the plan step and in
 * the download plan.
 */
package com.xiaomi.opensdk.pdc.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import cn.sybedor.android.exception.ErrorCode;
import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.kss.IKssDownloadRequestResult;
import cn.sybedor.android.kss.IKssUploadRequestResult;
import cn.sybedor.android.kss.KssMaster;
import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import com.xiaomi.opensdk.file.exception.ServerException;
import com.xiaomi.opensdk.file.sdk.OpenFileMaster;
import com.xiaomi.opensdk.pdc.Constants;
import com.xiaomi.opensdk.pdc.OpenPdcSyncServerAdapter;
import com.xiaomi.opensdk.pdc.StubRule;
import com.xiaomi.opensdk.pdc.exception.AuthenticationException;
import com.xiaomi.opensdk.pdc.exception.RetriableException;
import com.xiaomi.opensdk.pdc.exception.UnretriableException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AssetFileMasterTest {
    /**
     * The expected counts assume 4 MiB blocks: 9 MiB gives three blocks, and block 1 of a 5 MiB
     * file starts at 4 MiB.
     */
    private static final int MIB = 1024 * 1024;

    @Rule
    public StubRule stub = new StubRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Keeps the last totals and positions. When interruptAfterFirstBlock is set it raises the
     * thread's interrupt flag, and the tests then expect the transfer to throw
     * InterruptedException.
     */
    static class Progress implements IKscTransferListener {
        /**
         * firstReceivePos starts at -1 so the first position reported, even 0, is kept; the resume
         * test uses it to see where a second download began.
         */
        long sendTotal, sendPos, receiveTotal, receivePos, firstReceivePos = -1;
        boolean interruptAfterFirstBlock;

        public void setSendTotal(long total) {
            sendTotal = total;
        }

        public void setSendPos(long pos) {
            sendPos = pos;
            // During an upload the first position report already interrupts, and the tests then
            // expect exactly one block posted.
            if (interruptAfterFirstBlock)
                Thread.currentThread().interrupt();
        }

        public void setReceiveTotal(long total) {
            receiveTotal = total;
        }

        public void setReceivePos(long pos) {
            if (firstReceivePos < 0)
                firstReceivePos = pos;
            receivePos = pos;
            // pos > 0 ignores an opening report of zero, so the interrupt waits until bytes of the
            // first block have arrived.
            if (interruptAfterFirstBlock && pos > 0)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * The same seed always gives the same bytes, which the duplicate-content test depends on.
     */
    private File newFile(String name, int size, long seed) throws Exception {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    private OpenPdcSyncServerAdapter adapter() {
        return stub.adapter(StubServer.TOKEN, "assets");
    }

    /**
     * Fills what a direct OpenFileMaster upload needs; recordID stays unset until a download test
     * sets it.
     */
    private AssetInfo assetInfo(File file) {
        AssetInfo asset = new AssetInfo();
        asset.type = "photo";
        asset.size = file.length();
        asset.filePath = file.getAbsolutePath();
        asset.adapter = adapter();
        return asset;
    }

    @Test
    public void fileComesBackByteForByte() throws Exception {
        // Five bytes past 9 MiB forces a short third block, so a last block of odd size is covered
        // too.
        File source = newFile("source", 9 * MIB + 5, 1);
        Progress progress = new Progress();
        AssetEntity entity = AssetFileMaster.getInstance(stub.context).upload("photo", adapter(), source, progress);
        assertEquals(source.length(), entity.size);
        assertEquals(source.length(), progress.sendTotal);
        assertEquals(source.length(), progress.sendPos);
        // Three POSTs for three blocks means each block was sent exactly once.
        assertEquals(3, stub.server.getBlockPostCount());

        File copy = new File(folder.getRoot(), "copy");
        // The same listener is reused; the upload never touched its receive fields, so they
        // reflect only the download.
        AssetFileMaster.getInstance(stub.context).download("record", entity, adapter(), copy, progress);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(source.length(), progress.receiveTotal);
        assertEquals(source.length(), progress.receivePos);
    }

    @Test
    public void contentTheServerHasIsNotSent() throws Exception {
        File first = newFile("first", MIB, 2);
        File second = newFile("second", MIB, 2);
        // Both files come from seed 2, so they share content and SHA-1, and the second plan
        // request finds the asset already stored.
        AssetEntity stored = AssetFileMaster.getInstance(stub.context).upload("photo", adapter(), first, null);
        Progress progress = new Progress();
        AssetEntity again = AssetFileMaster.getInstance(stub.context).upload("photo", adapter(), second, progress);
        // The same asset id comes back and the POST count stays at one, yet progress still reports
        // the full size as sent.
        assertEquals(stored.assetID, again.assetID);
        assertEquals(1, stub.server.getBlockPostCount());
        assertEquals(MIB, progress.sendPos);
    }

    /** Starts an upload of source and interrupts it once the first block is sent. */
    private void uploadFirstBlockOnly(File source) throws Exception {
        Progress stopper = new Progress();
        stopper.interruptAfterFirstBlock = true;
        try {
            // fail() is reached only if the upload finishes despite the interrupt from the
            // listener.
            new OpenFileMaster<AssetInfo>(stub.context, new AssetRequesterImpl()).upload(source, assetInfo(source), stopper);
            fail("interrupted after the first block");
        } catch (InterruptedException expected) {
        }
    }

    @Test
    public void interruptedUploadResumesFromTheTaskStore() throws Exception {
        File source = newFile("source", 9 * MIB, 3);
        uploadFirstBlockOnly(source);
        assertEquals(1, stub.server.getBlockPostCount());

        AssetInfo asset = assetInfo(source);
        new OpenFileMaster<AssetInfo>(stub.context, new AssetRequesterImpl()).upload(source, asset, null);
        // The resumed upload adds only the two remaining blocks, so the block sent before the
        // interrupt was not sent again.
        assertEquals(3, stub.server.getBlockPostCount());
        assertNotNull(asset.assetID);
    }

    @Test
    public void nodeThatForgotThePlanLeadsToANewPlan() throws Exception {
        File source = newFile("source", 9 * MIB, 9);
        uploadFirstBlockOnly(source);
        // The server restarts on the same port and no longer knows the stored plan.
        String host = stub.server.getHost();
        stub.server.stop();
        // The port is parsed out of host:port so the new server answers at the address already
        // written into settings.
        stub.server = StubServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));

        AssetInfo asset = assetInfo(source);
        new OpenFileMaster<AssetInfo>(stub.context, new AssetRequesterImpl()).upload(source, asset, null);
        assertNotNull(asset.assetID);
        // One block from before the restart plus all three again: the new server has no record of
        // the stored plan, so the upload plans afresh and resends every block.
        assertEquals(1 + 3, stub.server.getBlockPostCount());
    }

    /** Fails the first commits it is asked for. */
    static class FailingCommits extends AssetRequesterImpl {
        /**
         * Counted down on each commit; while it is still positive, the commit throws before it
         * reaches the server.
         */
        int failures;

        FailingCommits(int failures) {
            this.failures = failures;
        }

        @Override
        public void commitUpload(File file, AssetInfo remote, KssUploadInfo info)
                throws KscException, InterruptedException, AssetException {
            // Post-decrement: with failures set to 1, only the first call throws.
            if (failures-- > 0)
                throw new AssetException("commit refused");
            super.commitUpload(file, remote, info);
        }
    }

    @Test
    public void failedCommitIsRetriedOnceFromAFreshRequest() throws Exception {
        File source = newFile("source", MIB, 4);
        AssetInfo asset = assetInfo(source);
        new OpenFileMaster<AssetInfo>(stub.context, new FailingCommits(1)).upload(source, asset, null);
        assertNotNull(asset.assetID);
        // Two POSTs for a one-block file show that the retry requested a new plan and sent the
        // block again.
        assertEquals(2, stub.server.getBlockPostCount());

        File other = newFile("other", MIB, 5);
        try {
            // With two failures the retry fails as well, and the error reaches the caller as
            // ServerException.
            new OpenFileMaster<AssetInfo>(stub.context, new FailingCommits(2)).upload(other, assetInfo(other), null);
            fail("second commit failure reaches the caller");
        } catch (ServerException expected) {
        }
    }

    @Test
    public void fileChangedAfterPlanningIsRefused() throws Exception {
        final File source = newFile("source", MIB, 6);
        // After the plan is made, overwrites the source with zeros of the same 1 MiB length, so
        // only the content differs from what the plan hashed.
        AssetRequesterImpl changing = new AssetRequesterImpl() {
            @Override
            public IKssUploadRequestResult requestUpload(File file, AssetInfo remote, UploadFileInfo info)
                    throws KscException, InterruptedException, AssetException {
                IKssUploadRequestResult plan = super.requestUpload(file, remote, info);
                try (FileOutputStream out = new FileOutputStream(source)) {
                    out.write(new byte[MIB]);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                return plan;
            }
        };
        try {
            new OpenFileMaster<AssetInfo>(stub.context, changing).upload(source, assetInfo(source), null);
            fail("file changed");
        } catch (KscException e) {
            // The error code, not the exception type, tells a changed file apart from other KSC
            // failures.
            assertEquals(ErrorCode.IOERR_FILE_CHANGED, e.getErrorCode());
        }
    }

    @Test
    public void unreachableUrlIsSkippedCorruptedBlockFailsAndCleanDropsThePart() throws Exception {
        File source = newFile("source", 5 * MIB, 7);
        AssetInfo asset = assetInfo(source);
        new OpenFileMaster<AssetInfo>(stub.context, new AssetRequesterImpl()).upload(source, asset, null);
        // Downloads are tied to a record id, which the upload leaves unset.
        asset.recordID = "record";

        // Wraps the real download plan: an unreachable URL goes first in every block's list, and
        // block 1 gets a SHA-1 its bytes cannot match.
        AssetRequesterImpl corrupting = new AssetRequesterImpl() {
            @Override
            public IKssDownloadRequestResult requestDownload(AssetInfo remote)
                    throws KscException, InterruptedException, AssetException {
                final IKssDownloadRequestResult real = super.requestDownload(remote);
                return new IKssDownloadRequestResult() {
                    public int getStatus() { return real.getStatus(); }
                    public String getMessage() { return real.getMessage(); }
                    public int getBlockCount() { return real.getBlockCount(); }
                    public List<String> getBlockUrls(int i) {
                        List<String> urls = new ArrayList<String>(real.getBlockUrls(i));
                        // Port 1 on localhost takes no connection, so a block arrives only if the
                        // download moves on to the next URL.
                        urls.add(0, "https://localhost:1/unreachable");
                        return urls;
                    }
                    public String getBlockSha1(int i) { return i == 1 ? "0000" : real.getBlockSha1(i); }
                    public long getBlockSize(int i) { return real.getBlockSize(i); }
                };
            }
        };
        KssMaster<AssetInfo> master = new OpenFileMaster<AssetInfo>(stub.context, corrupting);
        File target = new File(folder.newFolder("out"), "copy");
        try {
            master.download(asset, target, null, true);
            fail("block 1 is corrupted");
        } catch (KscException e) {
            assertEquals(ErrorCode.MSG200_ERR_BLOCK_CORRUPTED, e.getErrorCode());
        }
        // The only file in the folder holds the 4 MiB of block 0, which passed its check; block 1
        // failed and was not added.
        assertEquals(4 * MIB, target.getParentFile().listFiles()[0].length());
        // cleanDownload removes that partial file and leaves the folder empty.
        master.cleanDownload(target);
        assertEquals(0, target.getParentFile().listFiles().length);
    }

    @Test
    public void interruptedDownloadContinuesAfterTheStoredBlock() throws Exception {
        File source = newFile("source", 9 * MIB, 10);
        AssetInfo asset = assetInfo(source);
        KssMaster<AssetInfo> master = new OpenFileMaster<AssetInfo>(stub.context, new AssetRequesterImpl());
        master.upload(source, asset, null);
        asset.recordID = "record";
        File target = new File(folder.getRoot(), "copy");
        Progress stopper = new Progress();
        stopper.interruptAfterFirstBlock = true;
        try {
            master.download(asset, target, stopper, true);
            fail("interrupted after the first block");
        } catch (InterruptedException expected) {
        }

        Progress rest = new Progress();
        master.download(asset, target, rest, false);
        // The resumed download first reports 4 MiB, so block 0 was not fetched again, and the
        // joined file still matches the source byte for byte.
        assertEquals(4 * MIB, rest.firstReceivePos);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void assetErrorTypesBecomePdcExceptions() throws Exception {
        File source = newFile("source", 1000, 8);
        AssetFileMaster master = AssetFileMaster.getInstance(stub.context);
        try {
            // The token "wrong" is refused by the server, and that refusal must surface as
            // AuthenticationException.
            master.upload("photo", stub.adapter("wrong", "assets"), source, null);
            fail("token refused");
        } catch (AuthenticationException expected) {
        }
        try {
            // No asset was ever committed under "missing", so the download fails with an error
            // that is not retriable.
            master.download("record", new AssetEntity("photo", "missing", 1), adapter(), folder.newFile(), null);
            fail("no such asset");
        } catch (UnretriableException expected) {
        }
        // Answers the plan request itself with a retriable failure and a retry time of 30000,
        // without calling the server.
        OpenPdcSyncServerAdapter busy = new OpenPdcSyncServerAdapter(null, "client", StubServer.TOKEN, "app", "assets") {
            @Override
            public AssetResult requestUploadAsset(AssetInfo info, UploadFileInfo request) {
                return new AssetResult(false, "busy", Constants.ErrorType.RETRIABLE_ERROR, 30000, null, null);
            }
        };
        try {
            master.upload("photo", busy, source, null);
            fail("server busy");
        } catch (RetriableException e) {
            // The retry time in the result is carried into the exception unchanged.
            assertEquals(30000, e.getRetryTime());
        }
    }
}
