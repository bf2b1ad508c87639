/*
 * Runs the camera motion path with Robolectric shadows. A ready preview surface and a front camera
 * with YV12 previews let MotionFilter start previewing. Frames holding a bright square are fed
 * through the preview callback and turned into camera/delta messages for Goji Play. The last part
 * pauses the game while a frame is being processed, checking that the camera is released at once
 * and the frame still produces its delta.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONArray;
import com.dralato.sdk.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CameraMotionTest.ShownSurfaceView.class, CameraMotionTest.Yv12Camera.class })
public class CameraMotionTest {
    /** Plays a preview surface that is ready, which Robolectric's SurfaceView never is. */
    @Implements(SurfaceView.class)
    public static class ShownSurfaceView extends ShadowSurfaceView {
        /**
         * The surface wraps a real SurfaceTexture so that getSurface returns a non-null Surface.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Plays a front camera that offers YV12 previews. */
    @Implements(Camera.class)
    public static class Yv12Camera extends ShadowCamera {
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Camera.Parameters names YV12 "yuv420p", so adding it to the offered preview formats
            // makes YV12 available.
            parameters.set("preview-format-values", "yuv420p,yuv420sp");
            return parameters;
        }

        @Implementation
        protected void addCallbackBuffer(byte[] buffer) {
            if (isReleased())
                throw new RuntimeException("Method called after release()"); // as a device's camera does
            super.addCallbackBuffer(buffer);
        }
    }

    /** A 320x240 YV12 frame, dark but for a bright 4x4 square at (x, y). */
    static byte[] frame(int x, int y) {
        // MotionFilter sizes the buffer for the full frame, but only the first 320x240 bytes, the
        // Y plane, are written; the rest stays zero.
        byte[] data = new byte[MotionFilter.getCameraBufferSize(Camera.open(0).getParameters().getPreviewSize())];
        for (int row = y; row < y + 4; row++)
            for (int col = x; col < x + 4; col++)
                data[row * 320 + col] = (byte) 255;
        return data;
    }

    @Test
    public void frontCameraFramesBecomeTurnedDeltas() throws InterruptedException {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing; Camera.open(0) in frame reads the same camera.
        ShadowCamera.addCameraInfo(0, front);
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        // the centre of the image: its sample frame is (80, 60)-(240, 180)
        gojiPlay.push(JS.obj("cmd", "camera/set", "enabled", true, "sampleRegions", JS.obj("0", JSONArray.create(0.5, 0.5))));
        GojiHost.settle();
        Camera camera = MotionFilter.get().camera;
        // Enabling the camera with a ready surface starts the preview and reports the permission
        // as granted.
        assertTrue(((ShadowCamera) Shadow.extract(camera)).isPreviewing());
        assertTrue(GojiHost.sent(gojiPlay, "camera/permission-granted").get(0).getBoolean("granted"));

        ShadowCamera shadowCamera = Shadow.extract(camera);
        // Only the second delta is checked below, after the square has moved.
        shadowCamera.invokePreviewCallback(frame(180, 100));
        GojiHost.runUntil(() -> !GojiHost.sent(gojiPlay, "camera/delta").isEmpty());
        Thread.sleep(100); // frames closer than 1/18 s apart are skipped
        shadowCamera.invokePreviewCallback(frame(190, 110));
        GojiHost.runUntil(() -> GojiHost.sent(gojiPlay, "camera/delta").size() > 1);
        List<JSONObject> deltas = GojiHost.sent(gojiPlay, "camera/delta");
        // The square moved from (180, 100) to (190, 110), +10 on each axis; the front camera's
        // image turns x around, so x reads -10 while y stays +10.
        assertEquals(-10, deltas.get(1).getDouble("x"), 0.01);
        assertEquals(10, deltas.get(1).getDouble("y"), 0.01);

        // the game pauses while a frame is still being processed
        Thread.sleep(100);
        shadowCamera.invokePreviewCallback(frame(180, 100));
        // The processing thread is read before pausing so that it can be joined afterwards.
        HandlerThread worker = MotionFilter.get().cameraProcessingThread;
        // The lifecycle callback is called directly, with no activity, to pause while the frame is
        // in flight.
        MotionFilter.get().lifecycleCallbacks.onActivityPaused(null);
        assertTrue(shadowCamera.isReleased());
        worker.join(); // it finishes the frame, then hands its buffer back on the main thread
        GojiHost.settle();
        // The in-flight frame still yields a third delta after the camera was released.
        assertEquals(3, GojiHost.sent(gojiPlay, "camera/delta").size());
    }
}
