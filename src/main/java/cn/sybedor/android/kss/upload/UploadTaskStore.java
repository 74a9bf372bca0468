package cn.sybedor.android.kss.upload;

import android.content.Context;
import android.content.SharedPreferences;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.IDataFactory;

import org.json.JSONException;

/**
 * Keeps upload state in SharedPreferences under the task hash, so an upload resumes in a new
 * process. An entry that no longer parses is dropped.
 */
public class UploadTaskStore {
    private static final String PREF_NAME = "kss_upload_tasks";
    private static final String KEY_PREFIX = "task_";

    private final SharedPreferences mPrefs;
    private final IDataFactory mFactory;

    public UploadTaskStore(Context context, IDataFactory factory) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mFactory = factory;
    }

    public synchronized KssUploadInfo getUploadInfo(int taskHash) {
        String json = mPrefs.getString(KEY_PREFIX + taskHash, null);
        if (json == null)
            return null;
        try {
            return KssUploadInfo.fromJsonString(json, mFactory);
        } catch (JSONException e) {
            removeUploadInfo(taskHash);
        } catch (KscException e) {
            removeUploadInfo(taskHash);
        }
        return null;
    }

    public synchronized void putUploadInfo(int taskHash, KssUploadInfo uploadInfo) {
        try {
            mPrefs.edit().putString(KEY_PREFIX + taskHash, uploadInfo.toJsonString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void removeUploadInfo(int taskHash) {
        mPrefs.edit().remove(KEY_PREFIX + taskHash).commit();
    }
}
