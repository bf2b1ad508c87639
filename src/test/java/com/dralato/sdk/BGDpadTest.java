/*
 * Checks that each dpad setting sends a set-client-params message holding every dpad flag set so
 * far, not just the one that changed.
 */
package com.dralato.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.internal.GojiHost;
import com.dralato.sdk.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BGDpadTest {
    @Test
    public void dpadsAreSentAsAccumulatedClientParams() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        BG.setEnableLeftDpad(true);
        BG.setEnableRightDpad(false);
        GojiHost.settle();
        List<JSONObject> params = GojiHost.sent(gojiPlay, "service/set-client-params");
        // With two settings made, the last two messages are the left-only one and the combined
        // one.
        JSONObject left = params.get(params.size() - 2).getJSONObject("data");
        JSONObject both = params.get(params.size() - 1).getJSONObject("data");
        assertTrue(left.getBoolean("enable_left_dpad"));
        assertFalse(left.has("enable_right_dpad"));
        assertTrue(both.getBoolean("enable_left_dpad"));
        assertTrue(both.has("enable_right_dpad"));
        // The fallback of true makes this fail if the right-dpad flag is missing, so it passes
        // only on an explicit false.
        assertFalse(both.getBoolean("enable_right_dpad", true));
    }
}
