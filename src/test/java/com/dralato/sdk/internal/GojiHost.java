package com.dralato.sdk.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.BG;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the SDK's hosts for the tests: the Goji Play app and the game's start-up. */
public class GojiHost {
    /**
     * The component installGojiPlay() uses by default, and the name loseGojiPlay reports as lost.
     */
    public static final ComponentName GOJI_PLAY = new ComponentName("com.dralato.mygoji", GojiPlayService.class.getName());

    /** Installs the Goji Play service under com.dralato.SERVICE, bound as Android would bind it. */
    public static GojiPlayService installGojiPlay() {
        return installGojiPlay(GOJI_PLAY);
    }

    /** Installs the service as the given app's component under com.dralato.SERVICE. */
    public static GojiPlayService installGojiPlay(ComponentName component) {
        Application app = RuntimeEnvironment.getApplication();
        // A DEFAULT-category filter for com.dralato.SERVICE lets an implicit lookup of that action
        // resolve to this component.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        IntentFilter filter = new IntentFilter("com.dralato.SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, filter);
        GojiPlayService service = Robolectric.buildService(GojiPlayService.class).create().get();
        Intent binding = new Intent("com.dralato.SERVICE").setPackage(component.getPackageName()).setComponent(component);
        // Binds an intent with that action, package and component to the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binding, component, service.onBind(binding));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: only a lost service calls it
        return service;
    }

    /** The game's start: BG.init, then its activity made current. */
    public static Activity startGame() {
        // BG.init comes first. The activity is then built and made current.
        BG.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        BG.setCurrentActivity(activity);
        settle();
        return activity;
    }

    /** Runs the main looper and the SDK's task queue until both are idle. */
    public static void settle() {
        // settle() needs three idle rounds in a row, since one side may queue work for the other
        // after looking idle. After 500 rounds, at least one second of sleeps, it returns without
        // failing.
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Read under PrimaryThread's lock, because the SDK's threads change these fields.
            PrimaryThread.lock.lock();
            boolean idle = PrimaryThread.queuedTasks.isEmpty() && PrimaryThread.dispatchedPrimaryThreadTasks.isEmpty()
                    && !PrimaryThread.newThreadHandlerWaiting;
            PrimaryThread.lock.unlock();
            quiet = idle && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            try {
                // Gives the SDK's threads time to pick up queued work.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Goji Play's user is logged in and the controller connected: the stats page is fetched. */
    public static void logInWithController(GojiPlayService gojiPlay) {
        gojiPlay.push(JS.obj("cmd", "client/set-state", "state", JS.obj("publicUserInfo", JS.obj("username", "Rocky", "user_id", "u-17"))));
        gojiPlay.push(JS.obj("cmd", "device/connection", "connected-left", true));
        settle();
    }

    /** Lets the clock, the main looper and the SDK's threads run until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        // runUntil() allows up to 100 rounds, each moving the main looper's clock 100 ms: at most
        // 10 s of looper time. It returns without failing, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The commands the SDK sent to Goji Play under a name. */
    public static List<JSONObject> sent(GojiPlayService service, String cmd) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        // Kept in the order Goji Play received them.
        for (JSONObject command : service.received)
            if (cmd.equals(command.getString("cmd")))
                result.add(command);
        return result;
    }

    /** What the native core stand-in was called with. */
    public static List<String> nativeCalls() {
        List<String> calls = new ArrayList<String>();
        // The native core's calls are logged under the BGSDK tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BGSDK"))
            calls.add(item.msg);
        return calls;
    }

    /** Plays Android losing the Goji Play service. */
    public static void loseGojiPlay() {
        // Calls onServiceDisconnected directly, because unbinding was set not to.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
            connection.onServiceDisconnected(GOJI_PLAY);
        settle();
    }
}
