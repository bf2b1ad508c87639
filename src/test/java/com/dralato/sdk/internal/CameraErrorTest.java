/*
 * Checks that a camera which cannot be opened is handled once. Enabling it shows one alert and
 * reports permission not granted, and enabling it again after disabling shows no new alert or
 * message.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.internal.util.JS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraMotionTest.ShownSurfaceView.class) // a ready preview surface, and no camera
public class CameraErrorTest {
    /**
     * Sends camera/set with the default sample regions and settles.
     */
    static void setCamera(GojiPlayService gojiPlay, boolean enabled) {
        gojiPlay.push(JS.obj("cmd", "camera/set", "enabled", enabled, "sampleRegions", MotionFilter.defaultSampleRegions()));
        GojiHost.settle();
    }

    @Test
    public void cameraThatCantBeOpenedShowsOneAlert() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        setCamera(gojiPlay, true);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertFalse(GojiHost.sent(gojiPlay, "camera/permission-granted").get(0).getBoolean("granted"));
        // Turning the camera off and on again must not repeat the alert or the permission-granted
        // message.
        setCamera(gojiPlay, false);
        setCamera(gojiPlay, true);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(1, GojiHost.sent(gojiPlay, "camera/permission-granted").size());
    }
}
