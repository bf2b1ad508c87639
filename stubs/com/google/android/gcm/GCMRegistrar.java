/*
 * Checks GCM support, stores the registration id in preferences and sends GCM's register request.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

// A small working replacement for Google's GCM client helper (no registry serves it),
// with just the calls the plug-ins make. The registration id is kept on the device,
// "" when there is none; registering asks the GCM service with its REGISTER intent.
public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	
	/**
	 * Unlike Google's class, this skips the API-level check.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
		}
	}
	
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			boolean declared = false;
			if (info.permissions != null)
				for (PermissionInfo p : info.permissions)
					declared |= p.name.equals(permission);
			if (!declared)
				throw new IllegalStateException("Application does not define permission " + permission);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info for " + packageName);
		}
		Intent receive = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE).setPackage(packageName);
		if (context.getPackageManager().queryBroadcastReceivers(receive, 0).isEmpty())
			throw new IllegalStateException("No receiver allowed to receive " + GCMConstants.INTENT_FROM_GCM_MESSAGE);
	}
	
	/**
	 * Unlike Google's class, an app update does not clear the stored id.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}
	
	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}
	
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMConstants.INTENT_TO_GCM_REGISTRATION);
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}
}
