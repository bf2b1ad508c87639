package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

// Stand-in for the Unity engine's player (Unity is not rebuilt here): it holds the Unity
// activity and logs each message that the game's scripts would receive.
public class UnityPlayer {
	public static Activity currentActivity;
	
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Logs instead of reaching Unity's scripts.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
