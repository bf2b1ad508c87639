/*
 * Provides an Application.ActivityLifecycleCallbacks whose methods all do nothing, so a listener
 * can override only the callbacks it needs.
 */
package com.dralato.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Only holds the nested class; it has no members of its own.
 */
public class GojiActivityLifecycleCallbacks {
    /**
     * Activity lifecycle callbacks that do nothing until overridden.
     */
    public static class SimpleActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Every callback is empty, so a subclass that leaves one out simply ignores that lifecycle
         * event.
         */
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        public void onActivityDestroyed(Activity activity) {}
    }
}
