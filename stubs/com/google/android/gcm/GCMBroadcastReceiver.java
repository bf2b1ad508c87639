package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Part of the GCM client replacement: hands GCM's REGISTRATION and RECEIVE intents
// to the intent service it names.
public class GCMBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		// No wake lock is held, unlike Google's receiver.
		context.startService(intent);
	}
	
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
