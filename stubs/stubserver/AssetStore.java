/*
 * Part of the stub server (see StubServer): the asset calls of the PDC server and the block
 * storage nodes behind them, in memory. Blocks are kept by their SHA-1.
 */
package stubserver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AssetStore {
    static final String NODE_PATH = "/kss/node/";
    private static final String NODE_UPLOAD = NODE_PATH + "upload";
    private static final String NODE_BLOCK = NODE_PATH + "block/";

    /** A block an upload plan expects. */
    private static class PlannedBlock {
        final String sha1;
        final long size;

        PlannedBlock(String sha1, long size) {
            this.sha1 = sha1;
            this.size = size;
        }
    }

    /** A planned upload: the file and the meta of each of its blocks. */
    private static class Upload {
        final String sha1;
        final long size;
        final List<String> blockMetas = new ArrayList<String>();

        Upload(String sha1, long size) {
            this.sha1 = sha1;
            this.size = size;
        }
    }

    private final String mBaseUrl;
    private int mNextId = 1;
    private int mBlockPostCount = 0;
    private final Map<String, PlannedBlock> mBlockMetas = new HashMap<String, PlannedBlock>();
    /** Commit meta to the block meta whose bytes the node took. */
    private final Map<String, String> mCommitMetas = new HashMap<String, String>();
    private final Map<String, byte[]> mBlocks = new HashMap<String, byte[]>();
    private final Map<String, Upload> mUploads = new HashMap<String, Upload>();
    /** Committed assets by id, each {assetId, size, sha1, blocks:[{sha1, size}]}. */
    private final Map<String, JSONObject> mAssets = new HashMap<String, JSONObject>();

    AssetStore(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    int getBlockPostCount() {
        return mBlockPostCount;
    }

    /** An asset of the same SHA-1 answers existed; otherwise a plan with a meta per block. */
    StubServer.Reply requestUpload(JSONObject storage) throws JSONException {
        String sha1 = storage.getString("sha1");
        for (JSONObject asset : mAssets.values()) {
            if (asset.getString("sha1").equals(sha1)) {
                return StubServer.Reply.pdcOk(new JSONObject().put("existed", true).put("assetInfo",
                        new JSONObject().put("assetId", asset.get("assetId")).put("size", asset.get("size"))));
            }
        }
        String uploadId = "u" + mNextId++;
        Upload upload = new Upload(sha1, storage.getLong("size"));
        JSONArray blockInfos = storage.getJSONObject("kss").getJSONArray("block_infos");
        for (int i = 0; i < blockInfos.length(); i++) {
            String blockMeta = uploadId + "_b" + i;
            mBlockMetas.put(blockMeta, new PlannedBlock(blockInfos.getJSONObject(i).getString("sha1"),
                    blockInfos.getJSONObject(i).getLong("size")));
            upload.blockMetas.add(blockMeta);
        }
        mUploads.put(uploadId, upload);
        JSONObject kss = new JSONObject().put("file_meta", uploadId)
                .put("node_urls", new JSONArray().put(mBaseUrl + NODE_UPLOAD))
                .put("block_metas", new JSONArray(upload.blockMetas));
        return StubServer.Reply.pdcOk(new JSONObject().put("existed", false).put("storage",
                new JSONObject().put("uploadId", uploadId).put("kss", kss)));
    }

    /** Every commit meta must stand for the block the plan put at its place. */
    StubServer.Reply commit(JSONObject storage) throws JSONException {
        JSONObject kss = storage.getJSONObject("kss");
        Upload upload = mUploads.get(kss.getString("file_meta"));
        JSONArray commitMetas = kss.getJSONArray("commit_metas");
        if (upload == null || commitMetas.length() != upload.blockMetas.size()) {
            return StubServer.Reply.pdcError(400, 11000, "unknown upload or wrong block count");
        }
        JSONArray blocks = new JSONArray();
        for (int i = 0; i < commitMetas.length(); i++) {
            String blockMeta = upload.blockMetas.get(i);
            if (!blockMeta.equals(mCommitMetas.get(commitMetas.optString(i)))) {
                return StubServer.Reply.pdcError(400, 11000, "commit meta " + i + " does not match");
            }
            PlannedBlock block = mBlockMetas.get(blockMeta);
            blocks.put(new JSONObject().put("sha1", block.sha1).put("size", block.size));
        }
        String assetId = "a" + mNextId++;
        mAssets.put(assetId, new JSONObject().put("assetId", assetId).put("size", upload.size)
                .put("sha1", upload.sha1).put("blocks", blocks));
        return StubServer.Reply.pdcOk(new JSONObject().put("assetInfo",
                new JSONObject().put("assetId", assetId).put("size", upload.size)));
    }

    StubServer.Reply requestDownload(String assetId) throws JSONException {
        JSONObject asset = mAssets.get(assetId);
        if (asset == null) {
            return StubServer.Reply.pdcError(400, 11001, "no asset " + assetId);
        }
        JSONArray blocks = new JSONArray();
        for (int i = 0; i < asset.getJSONArray("blocks").length(); i++) {
            JSONObject block = asset.getJSONArray("blocks").getJSONObject(i);
            blocks.put(new JSONObject(block.toString()).put("urls",
                    new JSONArray().put(mBaseUrl + NODE_BLOCK + block.getString("sha1"))));
        }
        return StubServer.Reply.pdcOk(new JSONObject().put("storage",
                new JSONObject().put("kss", new JSONObject().put("stat", "OK").put("blocks", blocks))));
    }

    /** POST upload?block_meta= takes a block; GET block/SHA1 serves one. */
    StubServer.Reply handleNode(String method, String path, Map<String, String> query, byte[] body)
            throws JSONException {
        if (method.equals("POST") && path.equals(NODE_UPLOAD)) {
            mBlockPostCount++;
            String blockMeta = query.get("block_meta");
            PlannedBlock planned = blockMeta == null ? null : mBlockMetas.get(blockMeta);
            if (planned == null) {
                return StubServer.Reply.json(404, new JSONObject().put("stat", "UNKNOWN_BLOCK_META"));
            }
            String sha1 = sha1Hex(body);
            if (body.length != planned.size || !sha1.equals(planned.sha1)) {
                return StubServer.Reply.json(400, new JSONObject().put("stat", "BLOCK_MISMATCH"));
            }
            mBlocks.put(sha1, body);
            String commitMeta = "c" + mNextId++;
            mCommitMetas.put(commitMeta, blockMeta);
            return StubServer.Reply.json(200, new JSONObject().put("stat", "OK").put("commit_meta", commitMeta));
        }
        byte[] block = path.startsWith(NODE_BLOCK) ? mBlocks.get(path.substring(NODE_BLOCK.length())) : null;
        if (method.equals("GET") && block != null) {
            return new StubServer.Reply(200, "application/octet-stream", block);
        }
        return StubServer.Reply.json(404, new JSONObject().put("stat", "NOT_FOUND"));
    }

    private static String sha1Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
