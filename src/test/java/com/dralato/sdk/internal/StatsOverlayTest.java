/*
 * Drives the stats overlay through BG.showOverlay: with no user logged in it prompts for a log-in,
 * and with a user and a controller it loads the stats page, opens only after the page has finished
 * loading, and closes on the next toggle. The page's JavaScript bridge is then called through
 * page(), which runs each call on a thread of its own and returns the last URL loaded, which holds
 * the reply script. settle follows each step so the SDK's queued work is done before the checks.
 */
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
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class StatsOverlayTest {
    /**
     * Counts delegate calls; a fresh instance per test keeps it at 0 at the start.
     */
    int overlayChanges;

    /**
     * Each call flips the overlay, open when closed and closed when open, as the checks below rely
     * on.
     */
    static void toggle() {
        BG.showOverlay();
        GojiHost.settle();
    }

    /** Calls the page's bridge method as the WebView does, on a thread of its own. */
    static String page(WebView web, String method, Object... args) throws Exception {
        // AndroidFunction is the name the bridge object is registered under; each public method of
        // that name is invoked, and get() waits for it and rethrows any failure wrapped in an
        // ExecutionException.
        Object page = shadowOf(web).getJavascriptInterface("AndroidFunction");
        for (Method bridge : page.getClass().getMethods()) {
            if (bridge.getName().equals(method)) {
                bridge.setAccessible(true);
                FutureTask<Object> call = new FutureTask<Object>(() -> bridge.invoke(page, args));
                new Thread(call).start();
                call.get();
            }
        }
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
        // A JSON null for publicUserInfo means no user, so the first toggle is expected to show
        // the log-in prompt.
        gojiPlay.push(JS.obj("cmd", "client/set-state", "state", JS.obj("publicUserInfo", JSONObject.NULL)));
        GojiHost.settle();
        toggle();
        assertEquals("Log into Goji Play?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        GojiHost.logInWithController(gojiPlay);
        WebView web = StatsOverlay.get().webView;
        String page = shadowOf(web).getLastLoadedUrl();
        // The page comes as a data: URL whose encoded text must contain zoom:.4 (the colon as %3A)
        // and 72px.
        assertTrue(page, page.startsWith("data:text/html,") && page.contains("zoom%3A.4") && page.contains("72px"));
        // A toggle while the page is still loading leaves it closed; onPageFinished then opens it,
        // so the request is kept until the page is ready.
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

        // The answer runs as a javascript: URL calling webcmd_result with the same command_id, and
        // any script error goes back through AndroidFunction.onError.
        assertEquals("javascript:try{webcmd_result({\"command_id\":4,\"success\":\"true\"})}catch(error){AndroidFunction.onError(error.message);}",
                page(web, "webcmd", "{\"cmd\":\"launch-GP\",\"command_id\":4}"));
        assertEquals("com.dralato.mygoji", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // With checks on, starting an activity that isn't installed fails, so the same launch-GP
        // command now answers success false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // Goji Play's activities aren't installed
        assertTrue(page(web, "webcmd", "{\"cmd\":\"launch-GP\",\"command_id\":7}").contains("{\"command_id\":7,\"success\":\"false\"}"));
        page(web, "webcmd", "{\"cmd\":\"log\",\"log\":\"jab\",\"command_id\":5}");
        assertEquals("jab", ShadowToast.getTextOfLatestToast());
        toggle();
        assertTrue(BG.statsOverlayOpened());
        page(web, "webcmd", "{\"cmd\":\"close-overlay\",\"command_id\":6}");
        assertFalse(BG.statsOverlayOpened());
        toggle();
        page(web, "closeOverlay");
        assertFalse(BG.statsOverlayOpened());
        page(web, "onError", "updatePublicUserInfo is not defined"); // a script error is only logged
    }
}
