package com.dralato.sdk.internal.util;

/**
 * Settings shared between the Goji apps; development mode is off unless set.
 */
public class ClipboardSharedData {
    static ClipboardSharedData instance;
    /**
     * Package-visible, so other classes of this package can set it.
     */
    boolean developmentMode;

    /**
     * Made on first use, then kept for the process.
     */
    public static ClipboardSharedData get() {
        if (instance == null)
            instance = new ClipboardSharedData();
        return instance;
    }

    public boolean getDevelopmentMode() {
        return developmentMode;
    }
}
