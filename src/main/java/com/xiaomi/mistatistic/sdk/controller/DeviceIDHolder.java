/*
 * Builds a device identifier by hashing the IMEI, Android ID and hardware serial together, and
 * keeps the result in a static field and in preferences. getDeviceID does not compute anything
 * itself. While no ID is known, it queues a fetch job on the local dispatcher and returns null.
 * The job first reads the saved preference and computes a new ID only when nothing is stored.
 * Callers therefore get null until a job has finished.
 */
package com.xiaomi.mistatistic.sdk.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIDHolder {
    private static final String PREF_KEY_DEVICE_ID = "device_id";
    /**
     * Only the fetcher job sets this field, so it stays null until the first job has run.
     */
    private static String sDeviceID;

    public String getDeviceID() {
        if (sDeviceID != null) {
            return sDeviceID;
        }
        // Each call made while the ID is still null queues one more fetch job.
        AsyncJobDispatcher.getLocalDispatcher().addJob(
                new DeviceIDFetcherJob(ApplicationContextHolder.getApplicationContext()));
        return null;
    }

    private static class DeviceIDFetcherJob implements AsyncJobDispatcher.AsyncJob {
        private Context mContext;

        public DeviceIDFetcherJob(Context pContext) {
            mContext = pContext;
        }

        @Override
        public void execute() {
            String cachedDeviceID = PrefPersistUtils
                    .getString(mContext, PREF_KEY_DEVICE_ID, "");
            // The empty-string default from the preference read means nothing is stored yet, so
            // the ID is computed and saved for later runs.
            if (TextUtils.isEmpty(cachedDeviceID)) {
                sDeviceID = getDeviceId(mContext);
                PrefPersistUtils.putString(mContext, PREF_KEY_DEVICE_ID, sDeviceID);
            } else {
                sDeviceID = cachedDeviceID;
            }
        }
    }

    @SuppressLint("NewApi")
    public static String getDeviceId(Context context) {
        // This call can block for about five seconds (ten retries at 500 ms each), which is why
        // the work runs inside a dispatcher job.
        String imei = blockingGetIMEI(context);
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            // ignore
        }
        String serialNum = null;
        // Build.SERIAL is read only above Froyo. On older versions serialNum stays null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            serialNum = Build.SERIAL;
        }
        // A null part becomes the text "null" when joined. For example, with no IMEI the input is
        // "null" + androidId + serialNum. The joined input is never null, so a hash is always
        // attempted.
        return getSHA1Digest(imei + androidId + serialNum);
    }

    public static String blockingGetIMEI(Context pContext) {
        try {
            TelephonyManager tManager = (TelephonyManager) pContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String lIMEI = tManager.getDeviceId();
            int cnt = 10;
            // The post-decrement check allows at most ten retries after the first attempt.
            while (lIMEI == null && cnt-- > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                lIMEI = tManager.getDeviceId();
            }
            return lIMEI;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String getSHA1Digest(String pInput) {
        if (pInput != null) {
            try {
                MessageDigest lDigest = MessageDigest.getInstance("SHA1");
                lDigest.update(getBytes(pInput));
                // Signum 1 makes the digest bytes read as a positive number.
                BigInteger lHashInt = new BigInteger(1, lDigest.digest());
                // The result is uppercase hex, zero-padded to at least 32 digits. A 160-bit SHA-1
                // value has up to 40 digits, so a digest whose first byte is 0x00 comes out with
                // 38 digits.
                return String.format("%1$032X", lHashInt);
            } catch (NoSuchAlgorithmException lException) {
                // SHA-1 unavailable: fall back to the raw input
                return pInput;
            }
        }
        // null comes back only for null input.
        return null;
    }

    private static byte[] getBytes(String pInput) {
        try {
            return pInput.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is not available, the platform default charset is used.
            return pInput.getBytes();
        }
    }

}
