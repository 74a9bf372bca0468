/*
 * Keeps app-wide settings in static fields, which init sets and the static getters return. Before
 * init runs, the getters return null and getVersion cannot work, since it reads the package
 * manager through the stored context. getVersion looks up this app's own package and returns its
 * versionName.
 */
package com.xiaomi.mistatistic.sdk.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用相关参数信息
 */
public abstract class ApplicationContextHolder {

    private static Context sApplicationContext;
    private static String sAppID;
    private static String sAppKey;
    private static String sChannel;

    public static void init(Context pContext, String pAppID, String pAppKey, String pChannel) {
        // The application context is kept rather than the given one, so this static field does not
        // hold on to a shorter-lived context such as an Activity.
        sApplicationContext = pContext.getApplicationContext();
        sAppID = pAppID;
        sAppKey = pAppKey;
        sChannel = pChannel;
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static String getAppID() {
        return sAppID;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static String getChannel() {
        return sChannel;
    }

    // 获取应用的版本号
    public static String getVersion() {
        PackageManager packageManager = sApplicationContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(sApplicationContext
                    .getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // getVersion gives null both when no package info comes back and when the lookup
            // throws NameNotFoundException.
            if (null == packageInfo) {
                return null;
            } else {
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
