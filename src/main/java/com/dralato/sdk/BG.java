/*
 * Static entry point that connects an Android application to the SDK. init loads the native
 * library, fixes which thread counts as primary and stores the application context, then registers
 * lifecycle callbacks, state observers and native delegates. Shared static state (user info, login
 * state, context, foreground flag and client parameters) is rebuilt on the primary thread, and
 * most public getters assert that thread. Changes in observed user info and overlay state reach
 * registered BGUserDelegate instances through updateState and overlayStateChanged.
 * setCurrentActivity and the pause/resume tasks track the current activity, which decides whether
 * client connections are enabled.
 */
package com.dralato.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dralato.sdk.device.BGDeviceInterfaceClient;
import com.dralato.sdk.internal.ButtonCodeDetector;
import com.dralato.sdk.internal.CommandObservers;
import com.dralato.sdk.internal.GojiActivityLifecycleCallbacks;
import com.dralato.sdk.internal.GojiButtonHelpers;
import com.dralato.sdk.internal.GojiClient;
import com.dralato.sdk.internal.GojiClientRequest;
import com.dralato.sdk.internal.GojiPopup;
import com.dralato.sdk.internal.GojiState;
import com.dralato.sdk.internal.MotionFilter;
import com.dralato.sdk.internal.Native;
import com.dralato.sdk.internal.PrimaryThread;
import com.dralato.sdk.internal.StatsOverlay;
import com.dralato.sdk.internal.Version;
import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;

import java.util.ArrayList;

public class BG
{
    /**
     * Listeners called by updateState and overlayStateChanged; duplicates are not filtered, so a
     * delegate added twice is notified twice and one remove drops only one of the entries.
     */
    private static ArrayList<BGUserDelegate> delegates = new ArrayList<BGUserDelegate>();
    /**
     * Snapshot returned by bgUserInfo(); updateState replaces it with a new object rather than
     * editing it, so a caller holding an older instance keeps the old values.
     */
    static BGUserInfo bgUserInfo = new BGUserInfo();
    /**
     * Null until an updateState call gets past its early return; until then loginState() returns
     * null and gojiButtonShouldShowLogin() returns false.
     */
    static BGLoginState loginState;
    /**
     * A non-null value doubles as the initialized flag checked by internalInit and
     * assertInitialized.
     */
    static Context ctx;
    /**
     * Set by setCurrentActivity and the pause/resume tasks; refreshActivity turns client
     * connections on or off from it.
     */
    static boolean activityIsForegrounded = false;

    public enum BGOverlayState
    {
        BGOverlayStateClosed,
        BGOverlayStateClosing,
        BGOverlayStateOpened,
        BGOverlayStateOpening
    }

    public enum BGLoginState
    {
        BG_LOGGED_IN,
        BG_LOGGED_OUT,
        BG_LOGIN_STATE_UNKNOWN
    }

    public static class BGPurchasedItems
    {
        String itemId;
    }

    public static void registerDelegate(BGUserDelegate delegate)
    {
        delegates.add(delegate);
    }

    public static void unregisterDelegate(BGUserDelegate delegate)
    {
        delegates.remove(delegate);
    }

    public static abstract class TaskRunner extends PrimaryThread.TaskRunner
    {

    }

    public static void SetTaskRunner(TaskRunner taskRunner)
    {
        PrimaryThread.SetRunInPrimaryThread(taskRunner);
    }

    /**
     * Calling this is required if BG.init is called from a thread other than the one initially
     * presented to the SDK (which will be the main thread for most apps).
     *
     * @param taskRunner
     */
    public static void SetRunInMainThread(TaskRunner taskRunner)
    {
        // Must run before init, because internalInit installs its own Handler-based runner only
        // when no runner is set yet.
        PrimaryThread.SetRunInPrimaryThread(taskRunner);
    }

    /**
     * The body runs only once: later calls find ctx set and skip the library load and the thread
     * checks. A null application throws before anything else happens.
     */
    private static void internalInit(Application application)
    {
		if (application == null)
		{
			throw new RuntimeException("Application must not be null");
		}
		if (ctx == null) {
            Log.i("BG", String.format("Initializing Blue Goji SDK version: %s in thread %s, device supported: %s",
                Version.VERSION, Thread.currentThread(), BGHelpers.systemSupported() ? "yes" : "no"));

			// Must come before any native method below (initSDKInternal, connectedToService,
			// getOverriddenUserAppProfile) is called.
			System.loadLibrary("BGSDK");
            if (!PrimaryThread.taskHandlerIsSet())
            {
                // Use a plain handler on the main thread unless a TaskRunner was set
                // with BG.SetRunInMainThread().
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    throw new IllegalStateException("BGSDK.init is not being called from the main Android thread.  If this is intended, a TaskRunner must be set by calling BG.SetRunInMainThread().");
                }
                // A no-argument Handler binds to the current thread's looper, which the check
                // above has just proven is the main looper.
                final Handler runInMainThreadHandler = new Handler();

                PrimaryThread.SetRunInPrimaryThread(new TaskRunner()
                {
                    @Override
                    public void run(Runnable r)
                    {
                        runInMainThreadHandler.post(r);
                    }
                });
                PrimaryThread.LockRunInPrimaryThread();
            }
            PrimaryThread.assertInPrimaryThread();
			// Set only after the library load and thread checks, so an exception in either leaves
			// ctx null and a later init retries the whole sequence.
			ctx = application.getApplicationContext();
			// On unsupported systems GojiState never receives the app id or context, yet ctx is
			// still set and init carries on.
			if (BGHelpers.systemSupported())
			{
                GojiState.setAppId(BGHelpers.appId(ctx));
                GojiState.setContext(application);
			}
		}
    }

    /**
     * Holds every dpad flag set so far; each send transmits the whole object, so earlier flags are
     * repeated rather than lost.
     */
    static private JSONObject clientParams = new JSONObject();

    /**
     * Also called on service/connected, so the service receives the current flags again after each
     * connection.
     */
    private static void sendClientParams()
    {
        new GojiClientRequest(JS.obj(
            "cmd", "service/set-client-params",
            "data", clientParams
        ));
    }

    public static void setEnableLeftDpad(boolean newValue)
    {
        clientParams.put("enable_left_dpad", newValue);
        sendClientParams();
    }

    public static void setEnableRightDpad(boolean newValue)
    {
        clientParams.put("enable_right_dpad", newValue);
        sendClientParams();
    }

    static final CommandObservers.Observer serviceConnected = new CommandObservers.Observer("service/connected") {
        @Override
        public void runCommand(JSONObject args)
        {
            // Client params are pushed before the native side is told about the connection.
            sendClientParams();
            connectedToService();
        }
    };

    static final CommandObservers.Observer cameraSet = new CommandObservers.Observer("camera/set") {
        @Override
        public void runCommand(JSONObject args)
        {
            // A missing enabled field counts as false. Regions are applied before the flag, so
            // enabling takes effect with the new regions already set.
            boolean enabled = args.getBoolean("enabled", false);
            JSONObject sampleRegions = args.getJSONObject("sampleRegions");
            Log.v("BG", "Setting camera mode to " + (enabled ? "enabled" : "disabled"));
            MotionFilter.get().setSampleRegions(sampleRegions);
            MotionFilter.get().setEnabled(enabled);
        }
    };

    /**
     * Initializes the SDK for the given application.
     *
     * @param application
     */
    public static void init(Application application)
    {
        // Order matters: internalInit loads the native library and sets ctx before updateState and
        // the native calls at the end run.
        internalInit(application);
        // Unlike internalInit's body, this runs on every init call, so calling init twice
        // registers the lifecycle callbacks twice.
        application.registerActivityLifecycleCallbacks(applicationCallbacks);
        GojiClient.init();
        BGDeviceInterfaceClient.initFitDevAPI(application.getApplicationContext());
        // Computes the first login state now; later recomputations come from the publicUserInfo
        // observer.
        updateState();
        ButtonCodeDetector.startListening();
        Observers.Observe(GojiState.class, null, "publicUserInfo", new Runnable() {
            public void run() {
                updateState();
        }});
        Observers.Observe(GojiState.class, null, "overlayState", new Runnable() {
            public void run() {
                Log.v("BG", "Sending overlay state changed to delegates");
                overlayStateChanged();
            }
        });
        Observers.Observe(StatsOverlay.get(), null, "isShowingOverlay", new Runnable()
        {
            public void run() {
                Log.v("BG", "Sending statsOverlay state changed to delegates");
                overlayStateChanged();
            }
        });
        if (!application.getPackageName().equals("com.dralato.mygoji"))
        {
            // The popup is initialized for every host package except the one named above.
            GojiPopup.init();
        }
        Native.registerNativeDelegates();
        // Native initialization runs last, after the native delegates are registered.
        initSDKInternal();
    }

    private static native void initSDKInternal();

    /**
     * Handed to registerActivityLifecycleCallbacks in init; it moves pause and resume handling
     * onto the primary thread.
     */
    static final GojiActivityLifecycleCallbacks.SimpleActivityLifecycleCallbacks applicationCallbacks = new BGActivityCallbacks();

    private static void assertInitialized()
    {
        if (ctx == null)
        {
            throw new IllegalStateException("BGSDK.init() must be called first");
        }
    }

    /**
     * Recomputes login state and user info, then notifies every delegate. Inside the service or on
     * unsupported systems it returns without any change or notification, so earlier values stay in
     * place.
     */
    public static void updateState()
    {
        PrimaryThread.assertInPrimaryThread();
        if (GojiState.getInService() || !BGHelpers.systemSupported())
        {
            return;
        }
        JSONObject userInfo = GojiState.getPublicUserInfo();
        // Readiness is checked before user info: a client that is not ready gives
        // BG_LOGIN_STATE_UNKNOWN even with cached info. A ready client with null info gives
        // BG_LOGGED_OUT, and with info gives BG_LOGGED_IN.
        if (!GojiClient.get().isReady())
        {
            loginState = BGLoginState.BG_LOGIN_STATE_UNKNOWN;
        }
        else if (userInfo == null)
        {
            loginState = BGLoginState.BG_LOGGED_OUT;
        }
        else
        {
            loginState = BGLoginState.BG_LOGGED_IN;
        }
        BGUserInfo newBgUserInfo = new BGUserInfo();

        newBgUserInfo.loginState = loginState;
        // Default locale until the user info provides one
        newBgUserInfo.localeCode = "en_US";
        // Checks userInfo, not loginState, so with an unready client but cached info the fields
        // are filled in while loginState stays unknown.
        if (userInfo != null)
        {
            // for the moment, we can just pass the userinfo right in, since user info
            // fields don't have nested structures.  If this changes, we'll need to change
            // this so that BGUserInfo keeps a JS object or we'll need to have some sort of more
            // structured way to update if fields are missing.
            newBgUserInfo.screenName = userInfo.getString("username");
            newBgUserInfo.userId = userInfo.getString("user_id");
            newBgUserInfo.localeCode = userInfo.getString("locale_code");
            newBgUserInfo.machineType = userInfo.getString("machine_type");
            newBgUserInfo.menuControlOnRight = userInfo.getBoolean("menu_control_right");
            newBgUserInfo.userAppProfile = userInfo.getString("user_app_profile");
            // The profile just read is replaced by whatever the native override returns for this
            // user id.
            newBgUserInfo.userAppProfile = getOverriddenUserAppProfile(newBgUserInfo.userAppProfile, newBgUserInfo.userId);
            Log.v("BG", "XXX: user info " + newBgUserInfo.userAppProfile);
        }
        // Published before delegates run, so bgUserInfo() called inside bgUserUpdated sees the new
        // snapshot.
        bgUserInfo = newBgUserInfo;
        // Copy the list because we don't know if remove may be called in a delegate.
        ArrayList<BGUserDelegate> copy = new ArrayList<BGUserDelegate>(delegates);
        for (BGUserDelegate delegate : copy)
        {
            delegate.bgUserUpdated();
        }
    }

    private static native String getOverriddenUserAppProfile(String appProfile, String userId);

    /**
     * Fired by both the GojiState overlayState observer and the stats overlay observer; delegates
     * are not told which one changed.
     */
    private static void overlayStateChanged()
    {
        // Copy the list because we don't know if remove may be called in a delegate.
        ArrayList<BGUserDelegate> copy = new ArrayList<BGUserDelegate>(delegates);
        for (BGUserDelegate delegate : copy)
        {
            delegate.bgOverlayStateChanged();
        }
    }

    /**
     * Throws before init; otherwise returns the shared instance, not a copy, so changes to its
     * public fields are seen by every caller until the next updateState.
     */
    public static BGUserInfo bgUserInfo()
    {
        assertInitialized();
        PrimaryThread.assertInPrimaryThread();
        return bgUserInfo;
    }

    public static void setPopupLocation(int popupLocation)
    {
        PrimaryThread.assertInPrimaryThread();
    }

    public static boolean isMyGojiInstalled()
    {
        PackageManager packageManager = ctx.getPackageManager();
        // True when some installed activity resolves the overlay intent.
        return packageManager.resolveActivity(GojiButtonHelpers.getOverlayIntent(), 0) != null;
    }

    public static boolean statsOverlayOpened()
    {
        return StatsOverlay.get().isShowingOverlay();
    }

    public static boolean systemSupported()
    {
        return BGHelpers.systemSupported();
    }

    public static BGLoginState loginState()
    {
        PrimaryThread.assertInPrimaryThread();
        return loginState;
    }

    /**
     * Unknown and null states both return false; only an explicit logged-out state asks for login.
     */
    public static boolean gojiButtonShouldShowLogin()
    {
        PrimaryThread.assertInPrimaryThread();
        return loginState() == BGLoginState.BG_LOGGED_OUT;
    }

    public static BGOverlayState overlayState()
    {
        PrimaryThread.assertInPrimaryThread();
        return GojiState.getOverlayState();
    }

    private static native void connectedToService();

    /**
     * Passing the activity already tracked returns at once with no side effects, not even intent
     * handling. Passing null marks the app as backgrounded, and refreshActivity then disables
     * client connections.
     */
    public static void setCurrentActivity(Activity newActivity)
    {
        PrimaryThread.assertInPrimaryThread();
        if (GojiState.getActivity() == newActivity)
        {
            return;
        }
        GojiState.setActivity(newActivity);
        activityIsForegrounded = newActivity != null;
        Log.v("BG", "Activity has been marked " + (activityIsForegrounded ? "visible" : "not visible"));
        refreshActivity();
        StatsOverlay.get().activityChanged();
        MotionFilter.get().setActivity(newActivity);
        if (newActivity != null)
        {
            receivedIntent(newActivity.getIntent());
        }
    }

    /**
     * Used by setCurrentActivity and both lifecycle tasks; it is where the foreground flag reaches
     * GojiClient.
     */
    static void refreshActivity()
    {
        GojiClient.get().setConnectionsEnabled(activityIsForegrounded);
    }

    public static void receivedIntent(Intent intent)
    {

    }

    /**
     * Throws before init. A missing current activity only logs and returns. The overlay is then
     * shown through PrimaryThread.run rather than called inline.
     */
    public static void showOverlay()
    {
        assertInitialized();
        PrimaryThread.assertInPrimaryThread();
        final Activity currentActivity = GojiState.getActivity();
        if (currentActivity == null)
        {
            Log.e("BG", "showOverlay was called, but the current activity isn't set.  Call setCurrentActivity first.");
            return;
        }

        PrimaryThread.run(new Runnable()
        {
            @Override
            public void run()
            {
                GojiButtonHelpers.showStatsOverlay();
            }
        });
    }

    public static void log(String msg)
    {
        // Null and empty messages are replaced with a fixed notice, so every call writes a verbose
        // log line.
        if (msg == null || TextUtils.isEmpty(msg))
        {
            msg = "Empty or null string passed to BG.log()";
        }
        Log.v("BG", msg);
    }
}
