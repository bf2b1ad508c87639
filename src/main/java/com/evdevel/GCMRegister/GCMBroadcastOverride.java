/*
 * Points the GCM library's broadcast receiver at this package's GCMIntentService by its full class
 * name.
 */
package com.evdevel.GCMRegister;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMBroadcastOverride extends GCMBroadcastReceiver{

	@Override
	protected String getGCMIntentServiceClassName ( Context context )
    {
        return "com.evdevel.GCMRegister.GCMIntentService";
    }
}
