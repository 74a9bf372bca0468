/*
 * before() runs ahead of every test and after() stops the server, so no stored records or blocks
 * carry over from one test to the next; adapter() binds an adapter to whichever server is current.
 */
package com.xiaomi.opensdk.pdc;

import android.content.Context;
import android.provider.Settings;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * A fresh stub server for each test, with the PDC and statistics host settings pointed at it.
 */
public class StubRule extends ExternalResource {
    public static final String STATS_HOST_KEY = "com.xiaomi.mistatistic.sdk.host";

    /**
     * Public and assignable so a test can put a restarted server here, which after() will then
     * stop.
     */
    public StubServer server;
    public Context context;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the server take any free port, and getHost() reports it as host:port.
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), "com.xiaomi.opensdk.pdc.host", server.getHost());
        Settings.System.putString(context.getContentResolver(), STATS_HOST_KEY, server.getHost());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * The client and app ids are fixed; only the token and space vary, so a test can pass a wrong
     * token.
     */
    public OpenPdcSyncServerAdapter adapter(String token, String spaceId) {
        return new OpenPdcSyncServerAdapter(new OpenPdcSyncServerAdapter.DefaultEnvironment(context),
                "client", token, "app", spaceId);
    }
}
