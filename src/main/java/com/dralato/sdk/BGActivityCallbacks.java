/*
 * Activity lifecycle listener that handles only pause and resume: it asserts it is on the Android
 * main thread, then hands a task to the SDK's primary thread, where the tasks do the work.
 */
package com.dralato.sdk;

import android.app.Activity;

import com.dralato.sdk.internal.GojiActivityLifecycleCallbacks;
import com.dralato.sdk.internal.PrimaryThread;

class BGActivityCallbacks extends GojiActivityLifecycleCallbacks.SimpleActivityLifecycleCallbacks
{
    @Override
    public void onActivityPaused(final Activity who)
    {
        PrimaryThread.assertInMainThread();
        PrimaryThread.run(new BGActivityPausedTask(this, who));
    }

    @Override
    public void onActivityResumed(final Activity who)
    {
        PrimaryThread.assertInMainThread();
        PrimaryThread.run(new BGActivityResumedTask(this, who));
    }
}
