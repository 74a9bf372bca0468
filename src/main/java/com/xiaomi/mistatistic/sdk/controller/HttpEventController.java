/*
 * A single shared instance, created when the class loads, that hands each HttpEvent unchanged to
 * LocalEventRecorder.insertEvent; MIHttpConnection reaches it through getHttpEventController.
 */
package com.xiaomi.mistatistic.sdk.controller;

import com.xiaomi.mistatistic.sdk.data.HttpEvent;

/**
 * Takes the events of monitored connections and records them like any other event.
 */
public class HttpEventController {
    private static final HttpEventController sInstance = new HttpEventController();

    public static HttpEventController getHttpEventController() {
        return sInstance;
    }

    public void addHttpEvent(HttpEvent event) {
        LocalEventRecorder.insertEvent(event);
    }
}
