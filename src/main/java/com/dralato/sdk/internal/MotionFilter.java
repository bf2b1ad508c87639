/*
 * Opens the front camera while an activity is set, resumed and the filter is enabled, feeds its
 * YV12 preview frames to native motion analysis, and sends each resulting (x, y) delta, rotated to
 * device axes, as a camera/delta client request. updateCamera is the single decision point:
 * activity changes, enable changes, lifecycle pause and resume, and preview-surface callbacks all
 * end in it, and it either closes the camera or, once an off-screen preview surface is valid,
 * opens and configures it. Each frame is throttled, given a sample rectangle chosen from
 * sampleRegions by display rotation, and processed on a dedicated HandlerThread. The single
 * callback buffer goes back to the camera only after processing, so at most one frame is in
 * flight. Any failure while opening stores unexpectedCameraError, which blocks later attempts,
 * shows one alert and reports the permission as not granted.
 */
package com.dralato.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONArray;
import com.dralato.sdk.json.JSONObject;

import java.io.IOException;
import java.util.List;

/** Reads frames from the front camera and forwards the motion deltas
 * computed by native code as camera/delta requests.
 */
public class MotionFilter {
    /**
     * Changed only through setEnabled on the main looper; while false, updateCamera closes the
     * camera.
     */
    boolean enabled = false;

    //Lazily created by get().
    static MotionFilter singleton = null;

    /**
     * The camera the preview callback compares against, so frames and buffers from a camera that
     * was since closed or replaced are discarded.
     */
    Camera camera;
    HandlerThread cameraProcessingThread;  // only read and written on main thread

    /**
     * Host for the off-screen preview view; while null, updateCamera keeps the camera closed.
     */
    Activity activity;
    /**
     * At most one preview view exists at a time; updateCamera only ever creates a SurfaceView, and
     * closeCamera clears both fields so the next updateCamera builds a fresh one.
     */
    SurfaceView surfaceView;
    TextureView textureView;

    /**
     * Driven by pause and resume of any activity in the application, and forced to true whenever a
     * new activity is assigned.
     */
    boolean activityIsActive;
    /**
     * Latches after the first alert; nothing in this class resets it, even when the error itself
     * is cleared.
     */
    boolean alreadyShowedCameraAlert;

    //Keyed by display rotation in degrees ("0", "90", "180", "270");
    // each value holds a normalized (x, y) position in the image.
    JSONObject sampleRegions = defaultSampleRegions();

    /**
     * Value returned by native init() in the constructor.
     */
    public long nativeData;

    /**
     * Bound to the main looper; setEnabled and setActivity post through it so camera state only
     * changes on that thread.
     */
    Handler mainThreadHandler;

    /**
     * Wall-clock milliseconds of the last frame that was processed; -1 means none yet, so the
     * first frame is never skipped.
     */
    long lastVideoFrameTime = -1;

    // If an API call fails, the camera can't be opened, or some other issue
    // occurs, prevent attempting to open the camera again.
    String unexpectedCameraError;

    /**
     * Registered on the SurfaceView created in updateCamera; the holder comparison ignores
     * callbacks that arrive for a view that has since been replaced.
     */
    final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            PrimaryThread.runInAndroidThread(new Runnable(){
                @Override
                public void run() {
                    if (surfaceView != null && surfaceView.getHolder() == holder) updateCamera();
                }
            });
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            PrimaryThread.runInAndroidThread(new Runnable() {
                @Override
                public void run() {
                    if (surfaceView != null && surfaceView.getHolder() == holder) {
                        PrimaryThread.assertInMainThread();
                        Log.i("BG", "Shutting down camera because the surface was destroyed");
                        closeCamera();
                        // closeCamera has dropped the view, so if an activity is still set this
                        // builds a new preview surface, and the camera reopens once that surface
                        // is created.
                        updateCamera();
                    }
                }
            });
        }
    };

    /**
     * Same flow as surfaceHolderCallback, for a TextureView preview.
     */
    final TextureView.SurfaceTextureListener textureViewListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            PrimaryThread.runInAndroidThread(new Runnable(){
                @Override
                public void run() {
                    if (textureView != null && textureView.getSurfaceTexture() == surface) {
                        PrimaryThread.assertInMainThread();
                        Log.v("BG", "Camera surface available");
                        updateCamera();
                    }
                }
            });
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            PrimaryThread.runInAndroidThread(new Runnable() {
                @Override
                public void run() {
                    if (textureView != null && textureView.getSurfaceTexture() == surface) {
                        PrimaryThread.assertInMainThread();
                        Log.i("BG", "Shutting down camera because the surface was destroyed");
                        closeCamera();
                        updateCamera();
                    }
                }
            });

            // Returning true tells the TextureView it may release the SurfaceTexture; closing the
            // camera happens separately in the posted runnable.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * The activity argument is ignored, so pausing or resuming any activity in the application
     * toggles activityIsActive.
     */
    final GojiActivityLifecycleCallbacks.SimpleActivityLifecycleCallbacks lifecycleCallbacks = new GojiActivityLifecycleCallbacks.SimpleActivityLifecycleCallbacks(){
        @Override
        public void onActivityPaused(Activity activity) {
            activityIsActive = false;
            updateCamera();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityIsActive = true;
            updateCamera();
        }
    };

    final Camera.PreviewCallback cameraPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            PrimaryThread.assertInMainThread();

            if (camera != MotionFilter.this.camera) {
                // This is an old frame and can be safely ignored.
                return;
            }

            final long now = System.currentTimeMillis();

            // Example: frames at 0 ms and 40 ms give a delta of 0.04 s, below 1/18 ≈ 0.0556 s, so
            // the second frame is skipped and its buffer handed straight back.
            if (lastVideoFrameTime != -1) {
                long deltaMs = now - lastVideoFrameTime;
                float delta = deltaMs / 1000f;

                //Skip frames arriving faster than 18 per second.
                if (delta < 1.0 / 18) {
                    Log.i("BG", now+": Skip frame (delta "+delta+")");
                    // Only one buffer is registered; if it were not returned, the camera would
                    // have nothing to fill and every later frame would be dropped.
                    camera.addCallbackBuffer(data);
                    return;
                }
            }

            Log.v("BG", now+" Process camera frame");
            // Only processed frames move the timestamp, so a run of skipped frames does not keep
            // delaying the next processed one.
            lastVideoFrameTime = now;

            final Camera.Size size = camera.getParameters().getPreviewSize();

            // Recomputed per frame so the rectangle follows the current display rotation and any
            // sampleRegions update.
            Rect sampleFrame = imageSampleFrameForImage(new Point(size.width, size.height));

            setSampleFrame(
                sampleFrame.left,
                sampleFrame.top,
                sampleFrame.right - sampleFrame.left,
                sampleFrame.bottom - sampleFrame.top);

            // A new Handler per frame on the processing thread's looper; handleFrame and the delta
            // reads run there, off the main thread.
            Handler handler = new Handler(cameraProcessingThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handleFrame(size.width, size.height, data);

                        // Read right after handleFrame on the same thread, so both values belong
                        // to this frame.
                        final PointF delta = new PointF(getLatestDeltaX(), getLatestDeltaY());
                        PrimaryThread.run(new Runnable(){
                            @Override
                            public void run() {
                                // Modifies delta in place and returns the same object.
                                PointF rotatedDelta = rotateDeltaFromCameraToDevice(delta);
                                new GojiClientRequest(JS.obj(
                                        "cmd", "camera/delta",
                                        "drop_if_disconnected", true,
                                        "no_response", true,
                                        "x", rotatedDelta.x,
                                        "y", rotatedDelta.y));
                            }
                        });
                    } finally {
                        // In finally so the buffer comes back even when processing throws; the
                        // identity check keeps it from being handed to a camera that was closed or
                        // replaced meanwhile.
                        PrimaryThread.runInAndroidThread(new Runnable() {
                            @Override
                            public void run() {
                                if (camera == MotionFilter.this.camera)
                                    camera.addCallbackBuffer(data);
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Creates the instance on the first call; the constructor's primary-thread assertion applies
     * to that call.
     */
    public static MotionFilter get() {
        if (singleton == null) {
            singleton = new MotionFilter();
        }
        return singleton;
    }

    @Override
    public void finalize() {
        throw new RuntimeException("Singleton unexpectedly finalized");
    }

    /**
     * Registers the lifecycle callbacks once for the whole application; they are never
     * unregistered here.
     */
    MotionFilter() {
        PrimaryThread.assertInPrimaryThread();
        mainThreadHandler = new Handler(Looper.getMainLooper());
        GojiState.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        nativeData = init();
    }

    /**
     * Returns the first front-facing camera that opens; a failure on one is logged and the scan
     * continues, and null means none could be opened, including when there is no front camera.
     */
    private static Camera openFrontCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int cameraCount = Camera.getNumberOfCameras();

        for (int idx=0; idx<cameraCount; idx++) {
            Camera.getCameraInfo(idx, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    return Camera.open(idx);
                } catch (RuntimeException e) {
                    Log.e("BG", "Couldn't open camera "+idx+": "+e.getLocalizedMessage());
                }
            }
        }

        return null;
    }

    native long init();
    native void handleFrame(int width, int height, byte[] data);
    native float getLatestDeltaX();
    native float getLatestDeltaY();
    native void destroy();
    native void setSampleFrame(float x, float y, float width, float height);

    /**
     * Disabling clears unexpectedCameraError, so a disable followed by an enable allows another
     * open attempt after a failure.
     */
    public void setEnabled(final boolean value) {
        PrimaryThread.assertInPrimaryThread();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                enabled = value;
                if (!enabled) unexpectedCameraError = null;
                updateCamera();
            }
        });
    }

    /**
     * Assigning the same activity does nothing; a different one, or null, closes the camera and
     * removes the old preview view before updateCamera rebuilds for the new state.
     */
    public void setActivity(final Activity newActivity) {
        PrimaryThread.assertInPrimaryThread();
        mainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                if (activity != newActivity) {
                    activity = newActivity;
                    activityIsActive = true;
                    closeCamera();
                    updateCamera();
                }
            }
        });
    }

    /**
     * Example: 320x240 gives ystride 320, cstride 160, ysize 76800 and csize 19200, for 115200
     * bytes in total; a width of 100 would round ystride up to 112.
     */
    static int getCameraBufferSize(Camera.Size size) {
        //YV12 frame size with luma and chroma strides aligned to 16 bytes.
        int ystride = 16 * (int) Math.ceil(size.width / 16.0);
        int cstride = 16 * (int) Math.ceil((ystride/2) / 16.0);
        int ysize = ystride * size.height;
        int csize = cstride * (size.height) / 2;
        return ysize + 2 * csize;
    }

    /**
     * Chooses the size whose pixel area is nearest the wanted area, ignoring aspect ratio; ties
     * keep the earlier entry, and an empty list returns null. Example: wanting 320x240 (76800),
     * 352x288 (diff 24576) beats 176x144 (diff 51456).
     */
    static Camera.Size findClosestPictureSize(List<Camera.Size> pictureSizes, Point wantedPictureSize) {
        //Find closest picture size
        Camera.Size closestPictureSize = null;
        int closestPictureDiff = 999999999;
        String allSizes = "";
        for (Camera.Size s : pictureSizes) {
            if (!allSizes.equals("")) allSizes += ", ";
            allSizes += s.width+"x"+s.height;

            int diff = Math.abs((s.width * s.height) - (wantedPictureSize.x * wantedPictureSize.y));
            if (diff < closestPictureDiff) {
                closestPictureDiff = diff;
                closestPictureSize = s;
            }
        }

        Log.v("BG", "Available sizes: "+allSizes);

        return closestPictureSize;
    }

    /**
     * Ranges are in frames per second times 1000, as the camera API reports them. Among ranges
     * whose maximum reaches wantedFPS, picks the lowest minimum, returning -1 if none qualifies.
     * Example: for 15000 and ranges [7500,30000], [15000,15000], index 0 wins with a minimum of
     * 7500.
     */
    static int findClosestFPSIdx(List<int[]> fpsRanges, int wantedFPS) {
        int[] acceptableFPS = null;
        int acceptableFPSIdx = -1;

        for (int[] fpsRange : fpsRanges) {
            Log.v("BG", "FPS range: " + fpsRange[0] + "-" + fpsRange[1]);
        }

        for (int aFpsIdx=0; aFpsIdx<fpsRanges.size(); aFpsIdx++) {
            int[] fps = fpsRanges.get(aFpsIdx);
            if (fps[1] < wantedFPS) continue;
            if (acceptableFPS == null || fps[0] < acceptableFPS[0]) {
                acceptableFPS = fps;
                acceptableFPSIdx = aFpsIdx;
            }
        }

        return acceptableFPSIdx;
    }


    /**
     * Idempotent: it can be called from any trigger, and it opens, keeps or closes the camera to
     * match the current activity, enabled flag, activity state and preview-surface state.
     */
    void updateCamera() {
        PrimaryThread.assertInMainThread();

        // A stored error blocks every open attempt until setEnabled(false) clears it.
        if (unexpectedCameraError != null) {
            Log.v("BG", "Not trying to open the camera because of a previous fatal error ("+unexpectedCameraError+").");
            return;
        }

        // Builds the off-screen preview only when none exists; its surfaceCreated callback later
        // calls back into updateCamera.
        if (activity != null && textureView == null && surfaceView == null) {
            Log.v("BG", "Creating camera preview surface");

            //Create a SurfaceView for the camera preview.
            surfaceView = new SurfaceView(activity);
            surfaceView.getHolder().addCallback(surfaceHolderCallback);

            //Place it way outside the actual view in X.
            surfaceView.setX(100000);

            View previewView = textureView != null ? textureView : surfaceView;
            activity.addContentView(previewView, new ViewGroup.LayoutParams(1024, 1024));
        }

        boolean wantCameraOpen = true;

        // The order of these checks only picks the log message; any one of them closes the camera.
        if (activity == null) {
            Log.i("BG", "Camera shutting down because we no longer have an Activity.");
            wantCameraOpen = false;
        } else if (!enabled) {
            Log.i("BG", "Camera shutting down because we're not enabled.");
            wantCameraOpen = false;
        } else if (!activityIsActive) {
            // the camera is shut down while the activity is paused.
            Log.d("BG", "Camera shutting down because the activity is inactive.");
            wantCameraOpen = false;
        }

        if (!wantCameraOpen) {
            closeCamera();
            return;
        }

        // The camera opens only once a preview surface is valid; otherwise this falls through to
        // waiting and a surface callback calls back in.
        if ((textureView != null && textureView.isAvailable()) ||
                (surfaceView != null && surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid())) {
            if (this.camera != null) {
                // We're already open, and our open state is consistent with
                // our desired open state.
                return;
            }

            Camera camera = openFrontCamera();
            // Stored before configuration, so closeCamera can release it on the later failure
            // paths.
            this.camera = camera;

            if (camera == null) {
                Log.e("BG", "Couldn't open a front camera.");
                unexpectedCameraError = "The camera couldn't be opened.";
                checkCameraError();
                return;
            }

            // getCameraBufferSize sizes the callback buffer for the YV12 layout.
            Camera.Parameters params = camera.getParameters();
            if (!params.getSupportedPreviewFormats().contains(ImageFormat.YV12)) {
                Log.e("BG", "Camera doesn't support required texture format YV12.");
                unexpectedCameraError = "An unexpected camera error occurred (missing YV12).";
                checkCameraError();
                return;
            } else {
                params.setPreviewFormat(ImageFormat.YV12);
            }

            // Both the picture and preview sizes aim near 320x240; frames arrive at the preview
            // size.
            Camera.Size pictureSize = findClosestPictureSize(params.getSupportedPictureSizes(), new Point(320, 240));
            Log.v("BG", "Picture size: " + pictureSize.width + "x" + pictureSize.height);
            params.setPictureSize(pictureSize.width, pictureSize.height);

            Camera.Size previewSize = findClosestPictureSize(params.getSupportedPreviewSizes(), new Point(320, 240));
            Log.v("BG", "Preview size: "+previewSize.width+"x"+previewSize.height);
            params.setPreviewSize(previewSize.width, previewSize.height);

            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
            // 15000 is 15 frames per second in the API's thousandths.
            int fpsIdx = findClosestFPSIdx(fpsRanges, 15000);
            if (fpsIdx == -1) {
                Log.e("BG", "No acceptable framerate could be found.");
                unexpectedCameraError = "An unexpected camera error occurred (no framerate).";
                checkCameraError();
                return;
            }

            Log.i("BG", "Selected camera framerate: " + fpsRanges.get(fpsIdx)[0] + "-" + fpsRanges.get(fpsIdx)[1]);
            params.setPreviewFpsRange(fpsRanges.get(fpsIdx)[0], fpsRanges.get(fpsIdx)[1]);

            try {
                // setParameters can throw on combinations the device rejects; this path releases
                // the camera before reporting.
                camera.setParameters(params);
            } catch (RuntimeException e) {
                Log.e("BG", "Setting camera parameters failed.", e);
                unexpectedCameraError = "The camera couldn't be opened.";
                closeCamera();
                checkCameraError();
                return;
            }

            // Sized from the preview size read back after setParameters, so it matches what the
            // camera actually delivers.
            byte[] buffer = new byte[getCameraBufferSize(camera.getParameters().getPreviewSize())];
            camera.addCallbackBuffer(buffer);
            camera.setPreviewCallbackWithBuffer(this.cameraPreviewCallback);

            try {
                if (surfaceView != null) {
                    camera.setPreviewDisplay(surfaceView.getHolder());
                } else {
                    camera.setPreviewTexture(textureView.getSurfaceTexture());
                }
            } catch (IOException e) {
                unexpectedCameraError = "The camera couldn't be opened.";
                Log.e("BG", "Couldn't set camera preview", e);
                closeCamera();
                checkCameraError();
                return;
            }

            // Started before startPreview, because the preview callback posts to this thread's
            // looper from the first frame.
            cameraProcessingThread = new HandlerThread("Camera thread");
            cameraProcessingThread.start();

            camera.startPreview();
            // A granted report is sent after each successful open.
            PrimaryThread.run(new Runnable() {
                @Override
                public void run() {
                    new GojiClientRequest(JS.obj(
                            "cmd", "camera/permission-granted",
                            "granted", true));
                }
            });
        } else {
            Log.d("BG", "Waiting for a preview view before opening the camera.");
            // we'll be back when the preview view is ready.
        }
    }

    /**
     * Example with camera delta (a, b): rotation 0 gives (-b, a), 90 gives (-a, -b), 180 gives (b,
     * -a), and 270 leaves (a, b).
     */
    static PointF rotateDeltaFromCameraToDevice(PointF p) {
        WindowManager wm = (WindowManager)GojiState.getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        // Maps a delta from camera axes to device axes for the current display rotation:
        // rotations 0 and 180 swap the axes, then each rotation flips the signs it needs.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            float tmp = p.x;
            p.x = p.y;
            p.y = tmp;
        }
        if (rotation == Surface.ROTATION_180) {
            p.y *= -1;
        }
        if (rotation == Surface.ROTATION_0) {
            p.x *= -1;
        }
        if (rotation == Surface.ROTATION_90) {
            p.x *= -1;
            p.y *= -1;
        }
        return p;
    }

    /**
     * Reads singleton.sampleRegions, so get() must already have created the instance.
     */
    static Rect imageSampleFrameForImage(Point inputSize) {
        WindowManager wm = (WindowManager)GojiState.getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        String orientationKey = "0";
        JSONObject sampleRegions = singleton.sampleRegions;
        switch (rotation) {
        case Surface.ROTATION_90:
            orientationKey = "90";
            break;
        case Surface.ROTATION_180:
            orientationKey = "180";
            break;
        case Surface.ROTATION_270:
            orientationKey = "270";
            break;
        case Surface.ROTATION_0:
        default:
            orientationKey = "0";
            break;
        }

        JSONArray sampleRegion = sampleRegions.getJSONArrayOrEmpty(orientationKey);

        double x = sampleRegion.getDouble(0, 0);
        double y = sampleRegion.getDouble(1, 0);

        //Rotation picks the region; its coordinates are inverted the same way for every rotation.
        x = 1 - x;
        y = 1 - y;

        // Example: 320x240 at rotation 0 uses (1.0, 0.5), inverted to (0, 0.5); the region is
        // 160x120, frameX = -80 is clamped to 0 and frameY = 120 - 60 = 60, giving Rect(0, 60,
        // 160, 180).
        Point sampleRegionSize = new Point(inputSize.x/2, inputSize.y/2);

        //Center the sample region on the chosen point, then clamp it inside the image.
        int frameX = (int)(inputSize.x*x - (sampleRegionSize.x/2));
        int frameY = (int)(inputSize.y*y - (sampleRegionSize.y/2));
        Point frameBounds = new Point(frameX, frameY);

        frameBounds.x = Math.max(frameBounds.x, 0);
        frameBounds.y = Math.max(frameBounds.y, 0);

        // Applied after the lower clamp, so the half-size region always ends inside the image.
        frameBounds.x = Math.min(frameBounds.x, inputSize.x - sampleRegionSize.x);
        frameBounds.y = Math.min(frameBounds.y, inputSize.y - sampleRegionSize.y);

        return new Rect(
                frameBounds.x,
                frameBounds.y,
                frameBounds.x + sampleRegionSize.x,
                frameBounds.y + sampleRegionSize.y);
    }

    /**
     * Quits the processing thread (quitSafely lets already-queued frames finish, and their buffers
     * are then dropped by the identity check), stops and releases the camera, then detaches the
     * preview view; each step is skipped when there is nothing to close.
     */
    void closeCamera() {
        PrimaryThread.assertInMainThread();

        if (cameraProcessingThread != null) {
            cameraProcessingThread.quitSafely();
            cameraProcessingThread = null;
        }

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        View previewView = null;

        if (textureView != null) {
            previewView = textureView;
        } else {
            previewView = surfaceView;
        }

        // Both are cleared so the next updateCamera creates a fresh preview surface.
        textureView = null;
        surfaceView = null;

        if (previewView != null) {
            BGHelpers.removeViewFromParent(previewView);
        }
    }

    /**
     * Called right after unexpectedCameraError is set; the alert is attached to
     * GojiState.getActivity() rather than the activity field, and the not-granted report goes out
     * only alongside that single alert.
     */
    void checkCameraError() {
        PrimaryThread.assertInMainThread();

        // take no action if no error exists
        if (unexpectedCameraError == null) return;

        // only show it once
        if (alreadyShowedCameraAlert) return;

        alreadyShowedCameraAlert = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(GojiState.getActivity());
        builder.setMessage(unexpectedCameraError);
        builder.setTitle("Blue Goji");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        BGHelpers.dismissWhenActivityPaused(alert, GojiState.getActivity());

        PrimaryThread.run(new Runnable() {
            @Override
            public void run() {
                new GojiClientRequest(JS.obj(
                        "cmd", "camera/permission-granted",
                        "granted", false));
            }
        });
    }

    /**
     * Takes effect on the next processed frame; keys must be the rotation strings that
     * imageSampleFrameForImage looks up.
     */
    public void setSampleRegions(JSONObject value) {
        this.sampleRegions = value;
    }

    /**
     * Each entry is the normalized (x, y) centre for that rotation; imageSampleFrameForImage
     * inverts both coordinates before using them.
     */
    static public JSONObject defaultSampleRegions() {
        return JS.obj(
                "0", JSONArray.create(1.0, 0.5),
                "180", JSONArray.create(0.0, 0.5),
                "90", JSONArray.create(0.65, 0.0),
                "270", JSONArray.create(0.65, 1.0));
    }
}
