/*
 * Checks the hidden button code: holding buttons 6, 4, 10 and 2 together asks a logged-out player
 * to log in. For a logged-in player, the same group opens the stats overlay once its page has
 * loaded, and pressing the group again closes it.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.BG;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ButtonCodeDetectorTest {
    /**
     * Pushes one device/button message per index, all with the same pressed flag, then settles.
     */
    static void buttons(GojiPlayService gojiPlay, boolean pressed, int... indexes) {
        for (int index : indexes)
            gojiPlay.push(JS.obj("cmd", "device/button", "button", index, "pressed", pressed));
        GojiHost.settle();
    }

    @Test
    public void holdingTheFourButtonGroupsPromptsLoginOrTogglesTheStatsOverlay() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        Activity game = GojiHost.startGame();
        gojiPlay.push(JS.obj("cmd", "client/set-state", "state", JS.obj("publicUserInfo", JSONObject.NULL)));
        buttons(gojiPlay, true, 6, 4, 10, 2);
        GojiHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(game.getApplication()).checkActivities(true); // Goji Play's activities aren't installed
        // With unresolvable activities checked, confirming the login prompt starts no activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(null, shadowOf(game).getNextStartedActivity());
        buttons(gojiPlay, false, 6, 4, 10, 2);

        GojiHost.logInWithController(gojiPlay);
        WebView web = StatsOverlay.get().webView;
        // Reports the overlay page as finished by hand, since Robolectric's WebView loads nothing.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        GojiHost.settle();

        buttons(gojiPlay, true, 6, 4, 10, 2);
        GojiHost.runUntil(BG::statsOverlayOpened);
        assertTrue(BG.statsOverlayOpened());

        // Releasing and pressing only button 6 while the rest stay held completes the group again
        // and closes the overlay.
        buttons(gojiPlay, false, 6);
        buttons(gojiPlay, true, 6);
        GojiHost.runUntil(() -> !BG.statsOverlayOpened());
        assertFalse(BG.statsOverlayOpened());
    }
}
