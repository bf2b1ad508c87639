package com.dralato.pixo.bgboxing;

import com.evdevel.GCMRegister.RegisterActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example the README starts: under Robolectric it launches the Unity activity and
 * calls the plug-ins as the game's scripts would, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PixoExample {
	@Test
	public void run() {
		Robolectric.setupActivity(UnityPlayerActivity.class);
		ShadowLog.stream = System.out;
		System.out.println("Unity activity: " + UnityPlayer.currentActivity);
		System.out.println("GetBundleID: " + RegisterActivity.GetBundleID(UnityPlayer.currentActivity));
	}
}
