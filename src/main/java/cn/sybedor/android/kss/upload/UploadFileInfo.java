package cn.sybedor.android.kss.upload;

import cn.sybedor.android.exception.ErrorCode;
import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.KssDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a local file holds, read once: its SHA-1 and the SHA-1 and size of each block. The server
 * plans an upload from it, and the uploader checks each block against it before sending.
 */
public class UploadFileInfo implements KssDef {
    private static final String J_BLOCK_INFOS = "block_infos";
    private static final String J_SHA1 = "sha1";
    private static final String J_SIZE = "size";

    private final String mSha1;
    private final String[] mBlockSha1s;
    private final long[] mBlockSizes;

    private UploadFileInfo(String sha1, String[] blockSha1s, long[] blockSizes) {
        mSha1 = sha1;
        mBlockSha1s = blockSha1s;
        mBlockSizes = blockSizes;
    }

    public static UploadFileInfo getFileInfo(File file) throws KscException {
        int blockCount = (int) ((file.length() + BLOCK_SIZE - 1) / BLOCK_SIZE);
        String[] blockSha1s = new String[blockCount];
        long[] blockSizes = new long[blockCount];
        MessageDigest fileDigest = newSha1();
        byte[] buffer = new byte[BLOCK_SIZE];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            for (int i = 0; i < blockCount; i++) {
                int size = readFully(in, buffer);
                fileDigest.update(buffer, 0, size);
                blockSha1s[i] = sha1Hex(buffer, size);
                blockSizes[i] = size;
            }
        } catch (FileNotFoundException e) {
            throw new KscException(ErrorCode.IOERR_MISS_FILE, e.toString());
        } catch (IOException e) {
            throw new KscException(ErrorCode.UNKNOW_ERR_LOCAL_IO, e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return new UploadFileInfo(toHex(fileDigest.digest()), blockSha1s, blockSizes);
    }

    /**
     * Rebuilds the info that {@link #getKssString()} described, for the task store.
     */
    static UploadFileInfo fromKssString(String sha1, String kssString) throws JSONException {
        JSONArray blocks = new JSONObject(kssString).getJSONArray(J_BLOCK_INFOS);
        String[] blockSha1s = new String[blocks.length()];
        long[] blockSizes = new long[blocks.length()];
        for (int i = 0; i < blocks.length(); i++) {
            blockSha1s[i] = blocks.getJSONObject(i).getString(J_SHA1);
            blockSizes[i] = blocks.getJSONObject(i).getLong(J_SIZE);
        }
        return new UploadFileInfo(sha1, blockSha1s, blockSizes);
    }

    /**
     * Hex SHA-1 of the whole file.
     */
    public String getSha1() {
        return mSha1;
    }

    public int getBlockCount() {
        return mBlockSha1s.length;
    }

    public String getBlockSha1(int index) {
        return mBlockSha1s[index];
    }

    public long getBlockSize(int index) {
        return mBlockSizes[index];
    }

    /**
     * {"block_infos":[{"sha1":…,"size":…}, …]} in block order.
     */
    public String getKssString() {
        try {
            JSONArray blocks = new JSONArray();
            for (int i = 0; i < mBlockSha1s.length; i++) {
                blocks.put(new JSONObject().put(J_SHA1, mBlockSha1s[i]).put(J_SIZE, mBlockSizes[i]));
            }
            return new JSONObject().put(J_BLOCK_INFOS, blocks).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex SHA-1 of the first length bytes of data.
     */
    public static String sha1Hex(byte[] data, int length) {
        MessageDigest digest = newSha1();
        digest.update(data, 0, length);
        return toHex(digest.digest());
    }

    /**
     * Reads until buffer is full or the stream ends, and returns the count read.
     */
    static int readFully(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int len;
        while (count < buffer.length && (len = in.read(buffer, count, buffer.length - count)) != -1) {
            count += len;
        }
        return count;
    }

    private static MessageDigest newSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
