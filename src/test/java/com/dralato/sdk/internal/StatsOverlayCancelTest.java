/*
 * Checks that cancelling the stats page's load request sends service/cancel-request with that
 * request's id, clears loadRequest, and leaves the overlay in Downloading.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;

import com.dralato.mygoji.GojiPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsOverlayCancelTest {
    @Test
    public void cancellingThePageLoadKeepsItDownloading() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        StatsOverlay overlay = StatsOverlay.get();
        overlay.getOverlayFromGP();
        // Kept in a local before cancelling, because the overlay is expected to drop its own
        // reference while the id is still needed for the last check.
        GojiClientRequest load = overlay.loadRequest;
        load.CancelWithCompletion();
        GojiHost.settle();
        assertEquals(StatsOverlay.BGStatsOverlayState.Downloading, overlay.overlayState);
        assertEquals(null, overlay.loadRequest);
        assertEquals(load.getRequestId(), GojiHost.sent(gojiPlay, "service/cancel-request").get(0).getLong("requestIdToCancel"));
    }
}
