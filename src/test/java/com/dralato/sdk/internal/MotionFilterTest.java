/*
 * Checks, for each of the four display rotations, the crop frame MotionFilter picks from a 320x240
 * image and how a camera delta of (1, 2) is turned into device axes.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class MotionFilterTest {
    @Test
    public void sampleFrameStaysInsideTheImageAndDeltaTurnsWithTheDisplay() {
        GojiHost.startGame();
        int[] rotations = { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
        // Index i pairs a rotation with its expected frame and delta: at ROTATION_0 the frame is
        // the left 160x120 block from y 60 to 180, and at ROTATION_90 (1, 2) becomes (-1, -2).
        Rect[] frames = { new Rect(0, 60, 160, 180), new Rect(32, 120, 192, 240), new Rect(160, 60, 320, 180), new Rect(32, 0, 192, 120) };
        PointF[] deltas = { new PointF(-2, 1), new PointF(-1, -2), new PointF(2, -1), new PointF(1, 2) };
        for (int i = 0; i < rotations.length; i++) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotations[i]);
            assertEquals(frames[i], MotionFilter.imageSampleFrameForImage(new Point(320, 240)));
            assertEquals(deltas[i], MotionFilter.rotateDeltaFromCameraToDevice(new PointF(1, 2)));
        }
    }
}
