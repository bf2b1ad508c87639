/*
 * Pushes controller events from the Goji Play test service. It checks that they reach a delegate
 * in order, update the client's readable state and are forwarded to native code. Losing the
 * service then clears that state and reports a disconnection.
 */
package com.dralato.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.internal.GojiHost;
import com.dralato.sdk.internal.util.JS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BGDeviceInterfaceClientTest {
    @Test
    public void controllerEventsReachTheClientDelegatesAndNative() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        List<String> events = new ArrayList<String>();
        // Each delegate call is logged as a short string, so order and arguments can be compared
        // in one list.
        BGDeviceInterfaceClient.registerDelegate(new BGDeviceDelegate() {
            public void onConnection(boolean connected, String uuid) { events.add("connection " + connected); }
            public void onButton(boolean pressed, int index) { events.add("button " + index + " " + pressed); }
            public void onStep(float intensity) { events.add("step"); }
            public void onIntensity(int intensity) { events.add("intensity " + intensity); }
            public void onVelocity(float velocity) { events.add("velocity " + velocity); }
        });

        // Only connected-right is set here, and that is enough for isConnected to become true.
        gojiPlay.push(JS.obj("cmd", "device/connection", "connected-right", true, "controller-version", 3));
        gojiPlay.push(JS.obj("cmd", "device/button", "button", 5, "pressed", true));
        // Button 19 is pushed like button 5 but reaches neither the delegate nor getButton.
        gojiPlay.push(JS.obj("cmd", "device/button", "button", 19, "pressed", true));
        gojiPlay.push(JS.obj("cmd", "device/step"));
        gojiPlay.push(JS.obj("cmd", "device/intensity", "intensity", 7));
        gojiPlay.push(JS.obj("cmd", "device/velocity", "velocity", 2.5));
        GojiHost.settle();
        assertEquals(Arrays.asList("connection true", "button 5 true", "step", "intensity 7", "velocity 2.5"), events);
        assertTrue(BGDeviceInterfaceClient.isConnected());
        // The controller-version from the connection message is kept as the controller version.
        assertEquals(3, BGDeviceInterfaceClient.controllerVersion());
        assertTrue(BGDeviceInterfaceClient.getButton(5));
        assertFalse(BGDeviceInterfaceClient.getButton(19));
        assertEquals(7, BGDeviceInterfaceClient.getIntensity());
        assertEquals(2.5f, BGDeviceInterfaceClient.getVelocity(), 0);
        // Native calls write booleans as 1, so "onButton 1 5" is a press of button 5.
        assertTrue(GojiHost.nativeCalls().containsAll(Arrays.asList(
                "onConnection 1", "onButton 1 5", "onStep 1", "onIntensity 7", "onVelocity 2.5")));

        // Losing the service clears pressed buttons, intensity and velocity, and ends with a
        // "connection false" event.
        GojiHost.loseGojiPlay();
        assertFalse(BGDeviceInterfaceClient.getButton(5));
        assertEquals(0, BGDeviceInterfaceClient.getIntensity());
        assertEquals(0f, BGDeviceInterfaceClient.getVelocity(), 0);
        assertFalse(BGDeviceInterfaceClient.isConnected());
        assertEquals("connection false", events.get(events.size() - 1));
    }
}
