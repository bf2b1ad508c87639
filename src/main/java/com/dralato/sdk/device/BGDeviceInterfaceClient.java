package com.dralato.sdk.device;

import android.content.Context;

import com.dralato.sdk.internal.CommandObservers;
import com.dralato.sdk.internal.PrimaryThread;
import com.dralato.sdk.json.JSONObject;

import java.util.ArrayList;

/**
 * Main class to interface with the Goji Controller such
 * as listening for button presses and stepping.
 *
 */
public class BGDeviceInterfaceClient
{
    /**
     * Only touched on the primary thread. Each handler iterates over a copy, so a delegate may
     * register or unregister itself inside a callback without a ConcurrentModificationException.
     */
    static ArrayList<BGDeviceDelegate> mDelegates = new ArrayList<BGDeviceDelegate>();
    /**
     * Button index n (1..18) is stored in slot n - 1.
     */
    private static boolean mButtons[] = new boolean[18];
    private static float velocity = 0;
    private static int intensity = 0;
    private static int currentControllerVersion = 2;
    private static boolean isFullyConnected = false;

    public BGDeviceInterfaceClient()
    {

    }

    /**
     * These static observers register themselves when constructed, so they only receive commands
     * once this class has been initialized.
     */
    static final CommandObservers.Observer disconnectedCommand =
            new CommandObservers.Observer("service/disconnected") {
                @Override
                public void runCommand(JSONObject userInfo) {
                    // Runs 1..length inclusive because handleButton subtracts one. Every button
                    // fires onButton(false, i), including buttons that were already released.
                    for (int i=1; i<=mButtons.length; ++i)
                        handleButton(false, i);
                    handleIntensity(0);
                    handleVelocity(0f);
                    // On disconnect the last known controller version is kept, not reset to 2.
                    handleConnected(false, currentControllerVersion);
                }
            };

    static final CommandObservers.Observer stepCommand =
            new CommandObservers.Observer("device/step") {
                @Override
                public void runCommand(JSONObject userInfo) {
                    ArrayList<BGDeviceDelegate> delegates = new ArrayList<BGDeviceDelegate>(mDelegates);
                    for (BGDeviceDelegate delegate : delegates)
                        delegate.onStep(1.f);
                }
            };

    static final CommandObservers.Observer buttonCommand =
            new CommandObservers.Observer("device/button") {
                @Override
                public void runCommand(JSONObject userInfo) {
                    int index = userInfo.getInt("button");
                    boolean pressed = userInfo.getBoolean("pressed");
                    // Out-of-range indices are dropped here, because handleButton would otherwise
                    // index past the array.
                    if (index < 1 || index > mButtons.length) return;
                    handleButton(pressed, index);
                }
            };

    static final CommandObservers.Observer intensityCommand =
            new CommandObservers.Observer("device/intensity") {
                @Override
                public void runCommand(JSONObject userInfo) {
                   handleIntensity( userInfo.getInt("intensity"));
                }
            };

    static final CommandObservers.Observer velocityCommand =
            new CommandObservers.Observer("device/velocity") {
                @Override
                public void runCommand(JSONObject userInfo) {
                    handleVelocity((float) userInfo.getDouble("velocity"));
                }
            };

    static final CommandObservers.Observer connectionCommand =
            new CommandObservers.Observer("device/connection") {
                @Override
                public void runCommand(JSONObject userInfo) {
                    boolean isConnectedLeftSide = userInfo.getBoolean("connected-left");
                    boolean isConnectedRightSide = userInfo.getBoolean("connected-right");
                    boolean isConnectedSensor = userInfo.getBoolean("connected-sensor");
                   // Any single connected part counts as connected.
                   isFullyConnected = isConnectedLeftSide || isConnectedRightSide || isConnectedSensor;

                    // If "controller-version" is missing, the default of 2 applies, matching the
                    // initial value.
                    currentControllerVersion = userInfo.getInt("controller-version", 2);
                    handleConnected(isFullyConnected, currentControllerVersion);
                }
            };

    /**
     * You must call this to initialize the Goji Controller services.
     *
     * Must be called from the primary thread.
     * @param ctx Goji app
     * @return always true.
     */
    public static boolean initFitDevAPI(Context ctx)
    {
        PrimaryThread.assertInPrimaryThread();
        return true;
    }

    /**
     * Register a delegate so that you can start to receive controller events. These include: connection, button, step, intensity, velocity events.
     *
     * Such as someone pressing a button on the Controller
     * @param loopDelegate the delegate to add
     */
    public static void registerDelegate(BGDeviceDelegate loopDelegate)
    {
        PrimaryThread.assertInPrimaryThread();
        mDelegates.add(loopDelegate);
    }

    /**
     * Unregister a delegate so that you will stop receiving events when one takes place. These include: connection, button, step, intensity, velocity events.
     * @param loopDelegate the delegate to remove
     */
    public static void unregisterDelegate(BGDeviceDelegate loopDelegate)
    {
        PrimaryThread.assertInPrimaryThread();
        mDelegates.remove(loopDelegate);
    }

    /**
     * Get current button index state of button
     * @param buttonIndex 1..18
     * @return The button state as of the last user interaction
     */
    public static boolean getButton(int buttonIndex)
    {
        PrimaryThread.assertInPrimaryThread();
        if (buttonIndex < 1 || buttonIndex > mButtons.length)
            return false;
        return mButtons[buttonIndex - 1];
    }

    /**
     * You can call this method at any time to know if the Goji controlller is connected
     * @return returns true if the Goji controller is currently connected
     */
    public static boolean isConnected()
    {
        PrimaryThread.assertInPrimaryThread();
        return isFullyConnected;
    }

    /**
     @return last reported velocity value
     */
    public static float getVelocity()
    {
        PrimaryThread.assertInPrimaryThread();
        return velocity;
    }

    /**
     *
     * @return last reported intensity value
     */
    public static int getIntensity() {
        PrimaryThread.assertInPrimaryThread();
        return intensity;
    }

    /**
     * Get the Goji controller connection version.
     *
     * @return controllerVersion connection version of controller
     */
    public static int controllerVersion() {
        PrimaryThread.assertInPrimaryThread();
        return currentControllerVersion;
    }

    private static void handleButton(boolean pressed, int index)
    {
        // State is stored before delegates are called, so getButton inside onButton already sees
        // this change. ButtonCodeDetector depends on this.
        mButtons[index - 1] = pressed;
        ArrayList<BGDeviceDelegate> delegates = new ArrayList<BGDeviceDelegate>(mDelegates);
        for (BGDeviceDelegate delegate : delegates)
            delegate.onButton(pressed, index);
    }

    private static void handleIntensity(int newIntensity) {
        intensity = newIntensity;
        ArrayList<BGDeviceDelegate> delegates = new ArrayList<BGDeviceDelegate>(mDelegates);
        for (BGDeviceDelegate delegate : delegates)
            delegate.onIntensity(intensity);
    }

    private static void handleVelocity(float newVelocity) {
        velocity = newVelocity;
        ArrayList<BGDeviceDelegate> delegates = new ArrayList<BGDeviceDelegate>(mDelegates);
        for (BGDeviceDelegate delegate : delegates)
            delegate.onVelocity(velocity);
    }

    private static void handleConnected(boolean connected, int controllerVersion) {
        isFullyConnected = connected;
        currentControllerVersion = controllerVersion;

        ArrayList<BGDeviceDelegate> delegates = new ArrayList<BGDeviceDelegate>(mDelegates);
        for (BGDeviceDelegate delegate : delegates)
            delegate.onConnection(connected, "");
    }
}
