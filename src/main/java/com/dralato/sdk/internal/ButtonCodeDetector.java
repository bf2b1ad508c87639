/*
 * Watches for four button groups held together on the controller and shows the stats overlay once
 * the combination has been held for 500 ms with no button change. The delegate stamps the time
 * whenever the combination holds and posts a check, and the Runnable polls until the buttons are
 * released or the time runs out.
 */
package com.dralato.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.dralato.sdk.device.BGDeviceDelegate;
import com.dralato.sdk.device.BGDeviceInterfaceClient;

/**
 * Code to detect a button press code on the controller.
 *
 * This is an internal helper class that should not be used by customers.
 */
public class ButtonCodeDetector {
    static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Re-posts itself after 250 ms while under 500 ms have passed since the stamp. For example, if
     * all four are held from t=0, checks at 100, 350 and 600 ms show the overlay at 600. Zeroing
     * the stamp makes any other pending checks stop.
     */
    final static Runnable checkButtonsPressed = new Runnable() {
        @Override
        public void run() {
            PrimaryThread.run(new Runnable() {
                @Override
                public void run() {
                    if (lastTimeOfFourButtonsPressed == 0)
                        return;
                    if (System.currentTimeMillis() - lastTimeOfFourButtonsPressed < 500)
                        handler.postDelayed(checkButtonsPressed, 250);
                    else {
                        lastTimeOfFourButtonsPressed = 0;
                        GojiButtonHelpers.showStatsOverlay();
                    }
                }
            });
        }
    };
    /**
     * Zero means the combination is not held or the overlay has already been shown.
     */
    static long lastTimeOfFourButtonsPressed = 0;

    static BGDeviceDelegate delegate = new BGDeviceDelegate() {
        @Override
        public void onButton(boolean pressed, int index) {
            PrimaryThread.assertInPrimaryThread();
            // A group counts if any of its buttons is down; the state is re-read from the client
            // on every change rather than taken from the event.
            boolean a = BGDeviceInterfaceClient.getButton(1) || BGDeviceInterfaceClient.getButton(5) || BGDeviceInterfaceClient.getButton(6) || BGDeviceInterfaceClient.getButton(7) || BGDeviceInterfaceClient.getButton(8);
            boolean x = BGDeviceInterfaceClient.getButton(3) || BGDeviceInterfaceClient.getButton(9) || BGDeviceInterfaceClient.getButton(10) || BGDeviceInterfaceClient.getButton(11) || BGDeviceInterfaceClient.getButton(12);
            boolean y = BGDeviceInterfaceClient.getButton(2);
            boolean b = BGDeviceInterfaceClient.getButton(4);
            boolean fourButtonsPressed = a && b && x && y;
            if (fourButtonsPressed) {
                lastTimeOfFourButtonsPressed = System.currentTimeMillis();
                handler.postDelayed(checkButtonsPressed, 100);
            } else {
                lastTimeOfFourButtonsPressed = 0;
            }
        }
    };

    public static void startListening() {
        BGDeviceInterfaceClient.registerDelegate(delegate);
    }

    public static void stopListening() {
        BGDeviceInterfaceClient.unregisterDelegate(delegate);
    }
}
