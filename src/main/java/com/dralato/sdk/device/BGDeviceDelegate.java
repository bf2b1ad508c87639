package com.dralato.sdk.device;

/**
 * The callback interface for Goji controller events.
 *
 * To register a delegate, call BGDeviceInterfaceClient.registerDelegate().
 * To unregister it again, call BGDeviceInterfaceClient.unregisterDelegate().
 */
public class BGDeviceDelegate
{
    /**
     * Called to inform you of the connection state of the controller. The command for this
     * message is: "device/connection"
     *
     * The userInfo dictionary includes these keys:
     1. "connected-left", "connected-right", "connected-sensor" = (bool) The controller counts as connected if any of these is true.
     1. "controller-version" = (number) The hardware version of the controller. (Optional, defaults to 2)
     *
     * To get the result:
     *     <pre>
     <code>BGDeviceInterfaceClient.registerDelegate(new BGDeviceDelegate()
     {
     <b>public void onConnection(boolean connected, String UUID)</b>
     {
     // Wow, a Goji Controller! Nice opportunity to enable your buttons, plots, etc.
     // You can do the reverse to tidy up and disable those buttons when the controller
     // isn't connected.
     }
     });
     </code>
     </pre>
     * @param isConnected true if the controller is connected; false if disconnected.
     * @param gojiControllerUuid currently always an empty string.
     */
    public void onConnection(boolean isConnected, String gojiControllerUuid)
    {
        // no implementation here by default
        // intended to be overridden
    }

    /**
     * Called whenever a button is pressed or released. The command for this
     * message is: "device/button"
     *
     * To get the result:
     *     <pre>
     <code>BGDeviceInterfaceClient.registerDelegate(new BGDeviceDelegate()
     {
     <b>public void onButton(boolean pressed, int index)</b>
     {
     if (index == 1)
     {
     // Button 1 was just pressed or released...
     }
     }
     });
     </code>
     </pre>
     * @param pressed True if the button has been pressed, false if it has been released
     * @param index   1..18 The index of the button that changed.
     */
    public void onButton(boolean pressed, int index)
    {
       // no implementation here by default
        // intended to be overridden
    }

    /**
     * Called whenever the user takes a step. The command for this
     * message is "device/step"
     *
     * To get the result:
     *     <pre>
     <code>BGDeviceInterfaceClient.registerDelegate(new BGDeviceDelegate()
     {
     <b>public void onStep(float intensity)</b>
     {
     // The user just placed his feet on the ground! Let's make a sound.
     }
     });
     </code>
     </pre>
     * @param intensity Currently always 1.0. You don't need this.
     */
    public void onStep(float intensity)
    {
        // no implementation here by default
        // intended to be overridden
    }

    /**
     * Called to report the intensity the Goji player has registered.
     * It is also called with 0 when the service disconnects.
     * The command for this message is "device/intensity"
     *
     * To get the result:
     *     <pre>
     <code>BGDeviceInterfaceClient.registerDelegate(new BGDeviceDelegate()
     {
     <b>public void onIntensity(int intensity)</b>
     {
     //The user's intensity just got updated!
     }
     });
     </code>
     </pre>
     * @param intensity The intensity value that has been updated.
     */
    public void onIntensity( int intensity)
    {
        // no implementation here by default
        // intended to be overridden
    }

    /**
     * Called to report the velocity the Goji player is currently traveling.
     * It is also called with 0 when the service disconnects.
     * The command for this message is "device/velocity"
     *
     * To get the result:
     *     <pre>
     <code>BGDeviceInterfaceClient.registerDelegate(new BGDeviceDelegate()
     {
     <b>public void onVelocity(float velocity)</b>
     {
     //The user's velocity just got updated!
     }
     });
     </code>
     </pre>
     * @param velocity The new velocity value.
     */
    public void onVelocity( float velocity)
    {
        // no implementation here by default
        // intended to be overridden
    }
}
