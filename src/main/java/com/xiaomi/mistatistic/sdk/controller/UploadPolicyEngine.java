/*
 * A shared singleton whose shouldUpload counts the stored events through EventDAO and agrees once
 * that count reaches UPLOAD_BATCH_SIZE.
 */
package com.xiaomi.mistatistic.sdk.controller;

/**
 * Decides when the stored events are worth an upload.
 */
public class UploadPolicyEngine {
    /** Events stored before they are uploaded together. */
    public static final int UPLOAD_BATCH_SIZE = 20;

    private static final UploadPolicyEngine sInstance = new UploadPolicyEngine();

    public static UploadPolicyEngine getInstance() {
        return sInstance;
    }

    public boolean shouldUpload() {
        // 19 stored events gives false, and 20 or more gives true; each call queries storage
        // afresh.
        return new EventDAO().getEventCount() >= UPLOAD_BATCH_SIZE;
    }
}
