/*
 * Wraps a service's binder in a Messenger and forwards each message to it.
 */
package com.dralato.sdk.internal.util;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Sends messages to the Messenger behind a service's binder.
 */
public class SynchronousMessenger {
    final Messenger messenger;

    public SynchronousMessenger(IBinder binder) {
        messenger = new Messenger(binder);
    }

    /**
     * Failures reach the caller as RemoteException, e.g. when the target handler no longer exists.
     */
    public void send(Message message) throws RemoteException {
        messenger.send(message);
    }
}
