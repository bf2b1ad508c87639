/*
 * Primary-thread task run after an activity resumes. It reports the resume to the service and, for
 * the tracked activity, marks the app as foregrounded and re-enables client connections.
 */
package com.dralato.sdk;

import android.app.Activity;

import com.dralato.sdk.internal.GojiClientRequest;
import com.dralato.sdk.internal.GojiState;
import com.dralato.sdk.internal.util.JS;

class BGActivityResumedTask implements Runnable
{
    private final Activity activity;
    final BGActivityCallbacks callbacks;

    BGActivityResumedTask(BGActivityCallbacks callbacks_, Activity activity_)
    {
        callbacks = callbacks_;
        activity = activity_;
    }

    @Override
    public void run()
    {
        new GojiClientRequest(JS.obj(
                "cmd", "service/activity-changed",
                "change", "resumed",
                "drop_if_disconnected", true
        ));
        // Only the tracked activity turns the flag back on and passes its launch intent to
        // receivedIntent.
        if (activity == GojiState.getActivity()) {
            BG.activityIsForegrounded = true;
            BG.refreshActivity();
            BG.receivedIntent(activity.getIntent());
        }
    }
}
