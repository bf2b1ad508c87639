/*
 * One-shot cancellation handle holding a callback that cancel runs at most once.
 */
package com.dralato.sdk;

public class BGCancel
{
    Runnable cancelCallback;

    public static BGCancel makeWithCallback(Runnable runnable)
    {
        BGCancel newCancel = new BGCancel();
        newCancel.cancelCallback = runnable;
        return newCancel;
    }

    public void cancel()
    {
        // The field is cleared before the callback runs, so a repeated or re-entrant cancel finds
        // null and does nothing.
        Runnable cb = cancelCallback;
        cancelCallback = null;
        if (cb != null)
        {
            cb.run();
        }
    }
}
