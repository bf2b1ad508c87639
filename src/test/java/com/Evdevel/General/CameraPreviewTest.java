/*
 * Checks that the camera activity saves the shutter's picture for the game. The preview's surface
 * is driven by hand, the shadowed camera hands back a fixed 1600x1200 JPEG, and the test reads the
 * saved path from the Unity log and decodes that file. It expects the picture turned and scaled to
 * 960x1280 in the activity's files directory, with the activity finishing.
 */
package com.Evdevel.General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPreviewTest.PictureCamera.class)
public class CameraPreviewTest {
	
	/** Plays the camera: Robolectric's hands back no picture, this one a 1600x1200 JPEG. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}
	
	@Test
	public void shutterSavesTheScaledTurnedPictureForTheGame() {
		Robolectric.setupActivity(UnityPlayerActivity.class);
		CameraPreview activity = Robolectric.setupActivity(CameraPreview.class);
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Preview preview = (Preview) layout.getChildAt(0);
		ImageButton shutter = (ImageButton) layout.getChildAt(1);
		assertNotNull(shutter.getDrawable());
		
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		// Each registered callback gets surfaceCreated, which opens the camera, and then
		// surfaceChanged, which starts the preview, before the shutter is clicked.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 640, 480);
		shutter.performClick();
		
		// Reads the first Unity log entry; the pattern requires imageSavedToDocuments with an
		// absolute path ending in Brightwave_, digits and .jpg.
		String path = ShadowLog.getLogsForTag("Unity").get(0).msg;
		assertTrue(path, path.matches("MainGameObject\\.imageSavedToDocuments\\(/.*/Brightwave_\\d+\\.jpg\\)"));
		// Cuts the path out from between the first '(' and the final ')'.
		File saved = new File(path.substring(path.indexOf('(') + 1, path.length() - 1));
		assertEquals(activity.getFilesDir(), saved.getParentFile());
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		// 1600x1200 turned is 1200x1600, and scaling both sides by 0.8 gives 960x1280.
		assertEquals(960, picture.getWidth());
		assertEquals(1280, picture.getHeight());
		assertTrue(activity.isFinishing());
	}
}
