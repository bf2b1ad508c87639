/*
 * Follows how client/set-state messages from Goji Play change the login state, the user info and
 * the login button. Each change notifies both a registered delegate and native code.
 */
package com.dralato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.internal.GojiHost;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BGUserStateTest {
    int updates;

    /**
     * Wraps the user, or JSONObject.NULL for nobody, as publicUserInfo, and settles so the state
     * is applied before asserting.
     */
    void pushState(GojiPlayService gojiPlay, Object user) {
        gojiPlay.push(JS.obj("cmd", "client/set-state", "state", JS.obj("publicUserInfo", user)));
        GojiHost.settle();
    }

    @Test
    public void userStateFromGojiPlayReachesTheGame() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        BG.registerDelegate(new BGUserDelegate() {
            @Override
            public void bgUserUpdated() {
                updates++;
            }
        });
        // Before Goji Play sends any state, the login state is unknown and the button does not ask
        // to log in.
        assertEquals(BG.BGLoginState.BG_LOGIN_STATE_UNKNOWN, BG.loginState());
        assertFalse(BG.gojiButtonShouldShowLogin());

        pushState(gojiPlay, JSONObject.NULL);
        assertEquals(BG.BGLoginState.BG_LOGGED_OUT, BG.loginState());
        assertTrue(BG.gojiButtonShouldShowLogin());
        assertEquals(1, updates);

        // Keys are renamed on the way: username becomes screenName, user_id becomes userId and
        // menu_control_right becomes menuControlOnRight.
        pushState(gojiPlay, JS.obj("username", "Rocky", "user_id", "u-17", "locale_code", "fr_FR",
                "machine_type", "elliptical", "menu_control_right", true, "user_app_profile", "southpaw"));
        BGUserInfo user = BG.bgUserInfo();
        assertEquals(BG.BGLoginState.BG_LOGGED_IN, user.loginState);
        assertEquals("Rocky", user.screenName);
        assertEquals("u-17", user.userId);
        assertEquals("fr_FR", user.localeCode);
        assertEquals("elliptical", user.machineType);
        assertTrue(user.menuControlOnRight);
        assertEquals("southpaw", user.userAppProfile);
        assertFalse(BG.gojiButtonShouldShowLogin());
        assertEquals(2, updates);
        assertTrue(GojiHost.nativeCalls().contains("bgUserUpdated"));

        // Logging out again resets the locale to en_US and still counts as an update.
        pushState(gojiPlay, JSONObject.NULL);
        assertEquals(BG.BGLoginState.BG_LOGGED_OUT, BG.loginState());
        assertEquals("en_US", BG.bgUserInfo().localeCode);
        assertEquals(3, updates);
    }
}
