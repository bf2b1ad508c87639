package com.Evdevel.General;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

// The camera preview of CameraPreview: opens the camera once its surface exists,
// shows the preview on it, and takes the picture for the callback.
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	
	private Camera mCamera;
	
	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}
	
	/**
	 * Opens the camera only once the surface exists; a failed setPreviewDisplay is only logged.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("Preview", "Couldn't show the camera preview", e);
		}
	}
	
	/**
	 * Expects surfaceCreated to have run first.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mCamera.startPreview();
	}
	
	/**
	 * Releasing frees the camera; takePic after this has no camera.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
	
	public void takePic(Camera.PictureCallback callback) {
		// Only the JPEG data reaches the callback.
		mCamera.takePicture(null, null, callback);
	}
}
