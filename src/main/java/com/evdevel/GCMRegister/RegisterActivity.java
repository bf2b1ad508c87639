/*
 * Starts GCM registration from Unity and passes any stored registration id back to the Unity
 * object TokenHolder.
 */
package com.evdevel.GCMRegister;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class RegisterActivity {
	
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static void Register(String ID)
	{	
		SENDER_ID = ID;
		
		GCMRegistrar.checkDevice(UnityPlayer.currentActivity);
		GCMRegistrar.checkManifest(UnityPlayer.currentActivity);
		String regId = GCMRegistrar.getRegistrationId(UnityPlayer.currentActivity);
		
		
		if (regId.equals("")) {
			
			// Registration runs asynchronously; a first id arrives later through
			// GCMIntentService.onRegistered, so the second read below only finds an id already
			// stored.
			GCMRegistrar.register(UnityPlayer.currentActivity, ID);
			
		} else {
			
			Log.v("GCM", "Already registered");
			
		}
		
		regId = GCMRegistrar.getRegistrationId(UnityPlayer.currentActivity);
		
		if(!regId.equals(""))
			UnityPlayer.UnitySendMessage("TokenHolder", "ListenForToken", regId);	
		
	}
	
	public static String GetBundleID(Context con) {
		
		String bundleID;
		
		// Yields the package name, or a fixed text when con is null.
		if(con != null)
			bundleID = con.getPackageName();
		else
			bundleID = "Context is null.. dork";
		
		return bundleID;
	}


}
