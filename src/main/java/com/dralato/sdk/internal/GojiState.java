/*
 * Holds process-wide SDK state in static fields: the Application and its context, the current
 * Activity, public user info, the overlay state, camera mode, a flag for running inside the
 * service, and a cached app-info object. Most setters report changes through Observers.Notify,
 * keyed by GojiState.class and a field name, so other code can react. getState writes the user
 * info, overlay state and camera mode to JSON, and load applies those keys back through the same
 * setters, so loading also fires notifications. setContext has to run before the context, the
 * application or the app info can be read.
 */
package com.dralato.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralato.sdk.BG;
import com.dralato.sdk.internal.util.ClipboardSharedData;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;

public class GojiState {
    private static Activity activity;
    private static Application application;
    private static Context context;
    private static JSONObject publicUserInfo;
    /**
     * Shared empty object returned by publicUserInfoOrBlank when no user info is set.
     */
    static final JSONObject emptyJSONObject = new JSONObject();
    /**
     * No method here sets this back to false once setInService has run.
     */
    static boolean runningInService = false;
    static BG.BGOverlayState overlayState = BG.BGOverlayState.BGOverlayStateClosed;
    static boolean cameraMode = true;

    public static Context getContext() {
        if (context == null)
            throw new IllegalStateException("GojiState.getContext() called, but the context was never set.");
        return context;
    }

    public static Application getApplication() {
        if (application == null)
            throw new IllegalStateException("GojiState.getApplication() called, but the context was never set.");
        return application;
    }

    /**
     * Calling again with the same Application is allowed; a different one throws. The stored
     * context is the application context, not an Activity.
     */
    public static void setContext(Application app) {
        if (application != null && application != app)
            throw new RuntimeException("The Application is already set.");
        application = app;
        context = application.getApplicationContext();
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Notifies "activity" on every call, even when the value is unchanged or null.
     */
    public static void setActivity(Activity value) {
        activity = value;
        Observers.Notify(GojiState.class, "activity");
    }

    public static JSONObject getPublicUserInfo() {
        return publicUserInfo;
    }

    public static String getPublicUserInfoJSON() {
        JSONObject result = getPublicUserInfo();
        return result == null ? null : result.toString();
    }

    public static JSONObject publicUserInfoOrBlank() {
        return publicUserInfo != null ? publicUserInfo : emptyJSONObject;
    }

    public static void setPublicUserInfo(JSONObject value) {
        // Does nothing when JS.jsonEqual judges the new value equal to the old. Otherwise
        // "publicUserInfo" always fires, and "userChanged" fires only when user_id differs, with a
        // null info or missing id read as "". Changing {"user_id":"a","name":"x"} to
        // {"user_id":"a","name":"y"} fires only the first, while changing it to {"user_id":"b"}
        // fires both.
        if (JS.jsonEqual(publicUserInfo, value))
            return;

        final JSONObject oldUserInfo = publicUserInfo;
        publicUserInfo = value;
        Observers.Notify(GojiState.class, "publicUserInfo");
        final String oldUserId = oldUserInfo == null ? "" : oldUserInfo.getString("user_id", "");
        final String newUserId = publicUserInfo == null ? "" : publicUserInfo.getString("user_id", "");
        if (!oldUserId.equals(newUserId))
            Observers.Notify(GojiState.class, "userChanged");
    }

    public static void setInService() {
        GojiState.runningInService = true;
    }

    public static boolean getInService() {
        return GojiState.runningInService;
    }

    public static void assertInService() {
        if (!runningInService)
            throw new RuntimeException("Assertion failure: expected to be running in the service");
    }

    public static void assertNotInService() {
        if (runningInService)
            throw new RuntimeException("Assertion failure: expected to be not running in the service");
    }

    public static boolean getDevMode() {
        return ClipboardSharedData.get().getDevelopmentMode();
    }

    public static BG.BGOverlayState getOverlayState() {
        return overlayState;
    }

    public static void setOverlayState(BG.BGOverlayState value) {
        // Notifies "overlayState" even when the value is unchanged.
        overlayState = value;
        Observers.Notify(GojiState.class, "overlayState");
    }

    /**
     * Accepts exactly the four constant names; any other string leaves the state unchanged and
     * sends no notification.
     */
    private static void setOverlayState(String value) {
        if (value.equals("BGOverlayStateClosed")) setOverlayState(BG.BGOverlayState.BGOverlayStateClosed);
        else if (value.equals("BGOverlayStateClosing")) setOverlayState(BG.BGOverlayState.BGOverlayStateClosing);
        else if (value.equals("BGOverlayStateOpened")) setOverlayState(BG.BGOverlayState.BGOverlayStateOpened);
        else if (value.equals("BGOverlayStateOpening")) setOverlayState(BG.BGOverlayState.BGOverlayStateOpening);
    }

    public static boolean getCameraMode() {
        return cameraMode;
    }

    public static void setCameraMode(boolean value) {
        cameraMode = value;
        Observers.Notify(GojiState.class, "cameraMode");
    }

    public static void load(JSONObject state) {
        // A null state is treated as empty, so nothing changes; present keys are applied in the
        // order user info, overlay state, camera mode.
        if (state == null)
            state = new JSONObject();
        if (state.has("publicUserInfo"))
            GojiState.setPublicUserInfo(state.getJSONObject("publicUserInfo"));
        if (state.has("overlayState"))
            GojiState.setOverlayState(state.getString("overlayState"));
        if (state.has("cameraMode"))
            GojiState.setCameraMode(state.getBoolean("cameraMode"));
    }

    public static JSONObject getState() {
        Object publicUserInfo = GojiState.getPublicUserInfo();
        // A null user info is written as JSONObject.NULL, so the key is always present in the
        // output.
        return JS.obj(
                "publicUserInfo", publicUserInfo == null ? JSONObject.NULL : publicUserInfo,
                "overlayState", overlayState.toString(),
                "cameraMode", cameraMode);
    }

    /**
     * Built on the first call and returned as the same object afterwards, so the bg_app_id read
     * then stays in the cache.
     */
    static JSONObject appInfoCache;

    /** Get an "app_info" structure to send with API requests.
     *
     * @return Something like:
     * <code>{"name": "Client name", "bg_app_id": "appid", "version": "1.0", "bg_sdkv": "1.0", "android_package_name": "com.example.game"}</code>
     */
    public static JSONObject getAppInfoForRequests() {
        if (appInfoCache != null)
            return appInfoCache;
        // Reads the context field directly, so setContext must have run first.
        final PackageManager pm = context.getPackageManager();
        final PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is wrapped as an unchecked exception if it fails.
            throw new RuntimeException(e);
        }
        final ApplicationInfo appInfo = context.getApplicationInfo();
        final String label = pm.getApplicationLabel(appInfo).toString();
        appInfoCache = JS.obj("name", label, "bg_app_id", GojiState.getAppId(), "version", pInfo.versionName, "bg_sdkv", Version.VERSION, "android_package_name", context.getPackageName());
        return appInfoCache;
    }

    /** Returns the result of #getAppInfoForRequests(), formatted as a string. */
    public static String getAppInfoForRequestsJSON() {
        return getAppInfoForRequests().toString();
    }

    /** Native methods */
    public static native void setAppId(String appId);
    /**
     * Both native methods need their native library loaded before use; otherwise the JVM throws
     * UnsatisfiedLinkError. getAppInfoForRequests and GojiPopup.updateViewSettings both call
     * getAppId.
     */
    public static native String getAppId();
}
