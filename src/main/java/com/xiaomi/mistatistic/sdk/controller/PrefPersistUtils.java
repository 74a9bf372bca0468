/*
 * Reads and writes string values in a private preferences file named by PREF_NAME, kept apart from
 * the app's default preferences; every call opens that file by name from the given context.
 */
package com.xiaomi.mistatistic.sdk.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences, apart from the app's.
 */
public class PrefPersistUtils {
    private static final String PREF_NAME = "mistat";

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously and blocks until the value is stored, so avoid calling this
        // on a thread that must not wait.
        getPrefs(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
