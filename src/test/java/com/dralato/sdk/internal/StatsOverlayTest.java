package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.BG;
import com.dralato.sdk.BGUserDelegate;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class StatsOverlayTest {
    int overlayChanges;

    static void toggle() {
        BG.showOverlay();
        GojiHost.settle();
    }

    static String webcmd(WebView web, String json) throws Exception {
        Object page = shadowOf(web).getJavascriptInterface("AndroidFunction");
        Method webcmd = page.getClass().getMethod("webcmd", String.class);
        webcmd.setAccessible(true);
        webcmd.invoke(page, json);
        GojiHost.settle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void showOverlayPromptsLoginOrOpensAndClosesTheStatsPage() throws Exception {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        BG.registerDelegate(new BGUserDelegate() {
            @Override
            public void bgOverlayStateChanged() {
                overlayChanges++;
            }
        });
        gojiPlay.push(JS.obj("cmd", "client/set-state", "state", JS.obj("publicUserInfo", JSONObject.NULL)));
        GojiHost.settle();
        toggle();
        assertEquals("Log into Goji Play?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        GojiHost.logInWithController(gojiPlay);
        WebView web = StatsOverlay.get().webView;
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("data:text/html,") && page.contains("zoom%3A.4") && page.contains("72px"));
        toggle();
        assertFalse(BG.statsOverlayOpened());

        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        GojiHost.settle();
        assertTrue(BG.statsOverlayOpened());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(overlayChanges > 0);

        toggle();
        assertFalse(BG.statsOverlayOpened());
        assertEquals(View.GONE, web.getVisibility());

        assertEquals("javascript:try{webcmd_result({\"command_id\":4,\"success\":\"true\"})}catch(error){AndroidFunction.onError(error.message);}",
                webcmd(web, "{\"cmd\":\"launch-GP\",\"command_id\":4}"));
        assertEquals("com.dralato.mygoji", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        webcmd(web, "{\"cmd\":\"log\",\"log\":\"jab\",\"command_id\":5}");
        assertEquals("jab", ShadowToast.getTextOfLatestToast());
        toggle();
        assertTrue(BG.statsOverlayOpened());
        webcmd(web, "{\"cmd\":\"close-overlay\",\"command_id\":6}");
        assertFalse(BG.statsOverlayOpened());
    }
}
