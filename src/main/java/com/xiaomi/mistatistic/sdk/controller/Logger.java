/*
 * Writes debug messages under the tag "MI_STAT" but stays silent until enableLog is called. The
 * switch is static, so it applies to every Logger instance, and this class has no way to turn it
 * off again.
 */
package com.xiaomi.mistatistic.sdk.controller;

import android.util.Log;

/**
 * 供调试显示使用的
 */
public class Logger {

    private final static String TAG = "MI_STAT";
    private static boolean sLoggable = false;

    public static void enableLog() {
        sLoggable = true;
    }

    public void v(String message) {
        if (sLoggable) {
            Log.v(TAG, message);
        }
    }

    public void e(String message, Throwable t) {
        if (sLoggable) {
            Log.e(TAG, message, t);
        }
    }
}
