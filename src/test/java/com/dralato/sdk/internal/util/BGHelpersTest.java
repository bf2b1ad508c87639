/*
 * Checks BGHelpers.appId against the manifest meta-data com.dralato.sdk.AppId: the test app's
 * value is returned, a value without the app: prefix is refused, and a missing key gives a
 * not-configured error.
 */
package com.dralato.sdk.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BGHelpersTest {
    @Test
    public void appIdNeedsTheMetaDataWithTheAppPrefix() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("pixo-bg-boxing", BGHelpers.appId(app));
        // The bundle is changed in place, so each appId call below sees the edit without the
        // package being installed again.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;

        metaData.putString("com.dralato.sdk.AppId", "pixo-bg-boxing");
        assertTrue(assertThrows(RuntimeException.class, () -> BGHelpers.appId(app)).getMessage().contains("must begin with \"app:\""));

        metaData.remove("com.dralato.sdk.AppId");
        assertTrue(assertThrows(RuntimeException.class, () -> BGHelpers.appId(app)).getMessage().contains("not configured"));
    }
}
