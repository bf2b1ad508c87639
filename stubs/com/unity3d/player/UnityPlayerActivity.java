package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

// Stand-in for Unity's player activity, the app's launcher: it only makes itself the
// activity that the plug-ins find in UnityPlayer.currentActivity.
public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
