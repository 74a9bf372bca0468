/*
 * Checks three small shared pieces in one test. ApplicationContextHolder reports the versionName
 * of the app's package, Logger writes verbose text under the MI_STAT tag once enabled, and
 * FileCommitResult's parser reads the stat entry from a reply already parsed into a map.
 */
package com.xiaomi.opensdk.file.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.xiaomi.mistatistic.sdk.controller.ApplicationContextHolder;
import com.xiaomi.mistatistic.sdk.controller.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharedPiecesTest {

    @Test
    public void contextVersionLogAndErrorCodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the package info that Robolectric's package manager hands out for this app, so
        // the holder reads 3.1 from it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1";
        ApplicationContextHolder.init(app, "app", "key", "channel");
        assertEquals("3.1", ApplicationContextHolder.getVersion());

        Logger.enableLog();
        new Logger().v("logged");
        // Takes the first MI_STAT entry, so nothing else may log under that tag earlier in this
        // test.
        assertEquals("logged", ShadowLog.getLogsForTag("MI_STAT").get(0).msg);

        Map<String, Object> reply = Collections.<String, Object>singletonMap("stat", "OK");
        assertEquals("OK", FileCommitResult.PARSER.parserMap(reply).stat);
    }
}
