/*
 * Forwards SDK user and device delegate events to static native methods, so native code receives
 * them as they arrive. registerNativeDelegates must run before anything is forwarded. It registers
 * one user delegate and one device delegate. suppressDelegates gates only button events.
 */
package com.dralato.sdk.internal;

import android.util.Log;

import com.dralato.sdk.BG;
import com.dralato.sdk.BGLeaderboard;
import com.dralato.sdk.BGUserDelegate;
import com.dralato.sdk.device.BGDeviceDelegate;
import com.dralato.sdk.device.BGDeviceInterfaceClient;

public class Native {
    final static BGUserDelegate bgUserDelegate = new BGUserDelegate(){
        @Override
        public void bgUserUpdated() {
            Native.bgUserUpdated();
        }

        @Override
        public void bgOverlayStateChanged() {
            Native.bgOverlayStateChanged();
        }
    };

    /**
     * Only onButton checks this flag; step, intensity, velocity and connection events pass through
     * regardless.
     */
    static boolean suppressDelegates = false;
    public static void setSuppressDelegates(boolean suppress) {
    	suppressDelegates = suppress;
    }
   
    final static BGDeviceDelegate bgDeviceDelegate = new BGDeviceDelegate() {
		@Override
		public void onButton(boolean pressed, int buttonIndex) {
			if(suppressDelegates)
			{
				Log.v("BG", "XXXX Delegates are "+(suppressDelegates?"":"Not ")+"being suppressed");
			}
			else
			{
			    Native.onButton(pressed, buttonIndex);
			}
		}

		@Override
		public void onStep(float timestamp) {
		    Native.onStep(timestamp);
		}

		@Override
		public void onIntensity(int value) {
		    Native.onIntensity(value);
		}

		@Override
		public void onVelocity(float value) {
		    Native.onVelocity(value);
		}

		@Override
		public void onConnection(boolean connected, String deviceUUID) {
		    // The device identifier is dropped; native code receives only the connected flag.
		    Native.onConnection(connected);
		}
	};

    /**
     * Until this runs, neither delegate is registered and no events reach native code.
     */
    public static void registerNativeDelegates() {
        BG.registerDelegate(bgUserDelegate);
        BGDeviceInterfaceClient.registerDelegate(bgDeviceDelegate);
    }

    /**
     * Implemented in native code.
     */
    private native static void bgOverlayStateChanged();
    private native static void bgUserUpdated();
    private native static void runLeaderboardCallback(long data, BGLeaderboard result);


  //--------------------------- Device interface -------------------------------
    public native static void onButton(boolean pressed, int buttonIndex);
    public native static void onStep(float timestamp);
    public native static void onIntensity(int intensity);
    public native static void onVelocity(float velocity);
    public native static void onConnection(boolean connected);
    public native static void onAxis(float x, float y, float z);
}
