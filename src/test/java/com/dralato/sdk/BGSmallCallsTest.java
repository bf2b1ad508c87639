/*
 * Small checks: a BGCancel runs its callback at most once, BG.log writes under tag BG with a fixed
 * message for null, and the system reports support.
 */
package com.dralato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BGSmallCallsTest {
    int cancels;

    @Test
    public void cancelRunsItsCallbackOnce() {
        BGCancel cancel = BGCancel.makeWithCallback(() -> cancels++);
        cancel.cancel();
        // The second cancel does nothing, leaving the count at one.
        cancel.cancel();
        assertEquals(1, cancels);
    }

    @Test
    public void logAndSystemSupport() {
        BG.log("round one");
        BG.log(null);
        assertEquals("round one", ShadowLog.getLogsForTag("BG").get(0).msg);
        assertEquals("Empty or null string passed to BG.log()", ShadowLog.getLogsForTag("BG").get(1).msg);
        assertTrue(BG.systemSupported());
    }
}
