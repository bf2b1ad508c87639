/*
 * Starts the Unity launcher activity under Robolectric and checks that it becomes
 * UnityPlayer.currentActivity and that RegisterActivity.GetBundleID gives the expected bundle id
 * for it.
 */
package com.evdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evdevel.GCMRegister.RegisterActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	@Test
	public void startsAsUnityActivityAndAnswersBundleId() {
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals("com.dralato.pixo.bgboxing", RegisterActivity.GetBundleID(UnityPlayer.currentActivity));
		// GetBundleID must return this fixed text for a null context, not throw.
		assertEquals("Context is null.. dork", RegisterActivity.GetBundleID(null));
	}
}
