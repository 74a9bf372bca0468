/*
 * Checks the DefaultEnvironment that the sync adapters are built on. Its host has a fixed default
 * and lives in a system setting that setHost writes, its user agent begins with the device model,
 * and its country follows the default Locale.
 */
package com.xiaomi.opensdk.pdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DefaultEnvironmentTest {

    @Test
    public void hostComesFromTheSystemSetting() {
        OpenPdcSyncServerAdapter.DefaultEnvironment env =
                new OpenPdcSyncServerAdapter.DefaultEnvironment(RuntimeEnvironment.getApplication());
        assertEquals("micpdc.openapi.xiaomi.net", env.getHost());
        env.setHost("localhost:8443");
        // A new instance sees the changed host, so setHost writes the system setting rather than a
        // field of env.
        assertEquals("localhost:8443",
                new OpenPdcSyncServerAdapter.DefaultEnvironment(RuntimeEnvironment.getApplication()).getHost());
        assertTrue(env.getUserAgent().startsWith(Build.MODEL + "; MIUI/"));
        // The default Locale is shared by the whole JVM, so it is put back in finally even when
        // the assertion fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals("FR", env.getUserCountry());
        } finally {
            Locale.setDefault(before);
        }
    }
}
