/*
 * Drives the SDK from init to a connected game and through pause and resume. A request made before
 * any activity is current waits, and binding and the handshake happen only once an activity is
 * set. Pause and resume are then reported to the Goji Play test service. The assertions count
 * messages the service recorded, so each step is followed by GojiHost.settle before it is checked.
 */
package com.dralato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.internal.GojiClientRequest;
import com.dralato.sdk.internal.GojiHost;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BGConnectionTest {
    @Test
    public void currentActivityConnectsToGojiPlayAndFollowsPauseAndResume() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        BG.init(RuntimeEnvironment.getApplication());
        new GojiClientRequest(JS.obj("cmd", "game/started"));
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        GojiHost.settle();
        // Building and resuming an activity alone does not connect; the handshake stays null until
        // BG.setCurrentActivity is called.
        assertEquals(null, gojiPlay.handshake);

        BG.setCurrentActivity(game.get());
        GojiHost.settle();
        assertEquals("pixo-bg-boxing", gojiPlay.handshake.getString("bgAppId"));
        assertEquals("com.dralato.pixo.bgboxing", gojiPlay.handshake.getString("packageName"));
        // The game/started request made before connecting is delivered exactly once after the
        // handshake.
        assertEquals(1, GojiHost.sent(gojiPlay, "game/started").size());
        assertEquals(1, GojiHost.sent(gojiPlay, "service/set-client-params").size());
        assertTrue(GojiHost.nativeCalls().contains("connectedToService"));

        game.pause();
        GojiHost.settle();
        List<JSONObject> changes = GojiHost.sent(gojiPlay, "service/activity-changed");
        assertEquals("paused", changes.get(changes.size() - 1).getString("change"));
        final List<JSONObject> results = new ArrayList<JSONObject>();
        // This request is issued while the game is paused, and results collects its completion for
        // the check after resume.
        new GojiClientRequest(JS.obj("cmd", "game/paused")) {
            public void onComplete(JSONObject result) {
                results.add(result);
            }
        };
        GojiHost.settle();

        game.resume();
        GojiHost.settle();
        assertEquals(2, GojiHost.sent(gojiPlay, "service/set-client-params").size());
        assertTrue(results.toString(), results.get(0).getBoolean("success")); // sent once connected again
    }
}
