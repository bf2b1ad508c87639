/*
 * Checks that an overlayState pushed by the GojiPlayService through client/set-state reaches
 * BG.overlayState and calls the registered delegate exactly once.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.BG;
import com.dralato.sdk.BGUserDelegate;
import com.dralato.sdk.internal.util.JS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayStateTest {
    /**
     * Counts delegate calls; JUnit makes a new instance for each test method, so it starts at 0.
     */
    int changes;

    @Test
    public void overlayStateFromGojiPlayReachesTheGame() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        BG.registerDelegate(new BGUserDelegate() {
            @Override
            public void bgOverlayStateChanged() {
                changes++;
            }
        });
        assertEquals(BG.BGOverlayState.BGOverlayStateClosed, BG.overlayState());
        // The state travels as the constant's name and is expected back as that enum value once
        // settle has drained the SDK's queue.
        gojiPlay.push(JS.obj("cmd", "client/set-state", "state", JS.obj("overlayState", "BGOverlayStateOpening")));
        GojiHost.settle();
        assertEquals(BG.BGOverlayState.BGOverlayStateOpening, BG.overlayState());
        assertEquals(1, changes);
    }
}
