/*
 * Base class whose two hooks do nothing; subclasses override them to hear about user and overlay
 * changes from BG.
 */
package com.dralato.sdk;

public class BGUserDelegate
{
    public void bgUserUpdated() {}
    public void bgOverlayStateChanged() {}
}
