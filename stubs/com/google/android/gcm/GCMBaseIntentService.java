/*
 * Routes GCM intents to the abstract callbacks, storing any registration id.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

// Part of the GCM client replacement: stores the registration id GCM answers with and
// calls onRegistered, onError or onMessage.
public abstract class GCMBaseIntentService extends IntentService {
	
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}
	
	protected abstract void onMessage(Context context, Intent intent);
	
	protected abstract void onError(Context context, String errorId);
	
	protected abstract void onRegistered(Context context, String registrationId);
	
	protected abstract void onUnregistered(Context context, String registrationId);
	
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		} else if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else {
				onError(context, error);
			}
		}
	}
}
