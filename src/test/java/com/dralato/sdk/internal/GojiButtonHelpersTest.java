/*
 * Follows showOverlay through its three outcomes. Without the overlay activity it asks to install,
 * with it but logged out it asks to log in, and with a logged-in user it starts the overlay
 * directly.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.BG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GojiButtonHelpersTest {
    /**
     * Returns the text of the latest alert, so each call expects showOverlay to have shown a
     * dialog.
     */
    static String dialogShownBy(Activity game) {
        GojiButtonHelpers.showOverlay(game);
        GojiHost.settle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void gojiButtonAsksToInstallThenToLogInThenOpensTheOverlay() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        Activity game = GojiHost.startGame();
        assertFalse(BG.isMyGojiInstalled());
        assertEquals("Please install the app to use Goji Play.", dialogShownBy(game));

        // Registering an activity for com.dralato.SHOW_OVERLAY with the default category, which
        // implicit startActivity intents require, is what makes isMyGojiInstalled true.
        ComponentName overlay = new ComponentName("com.dralato.mygoji", "com.dralato.mygoji.OverlayActivity");
        IntentFilter filter = new IntentFilter("com.dralato.SHOW_OVERLAY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(overlay);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(overlay, filter);
        assertTrue(BG.isMyGojiInstalled());
        assertEquals("Log into Goji Play?", dialogShownBy(game));

        GojiHost.logInWithController(gojiPlay);
        GojiButtonHelpers.showOverlay(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals("com.dralato.SHOW_OVERLAY", started.getAction());
        // The flags must match exactly, with no others added.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }
}
