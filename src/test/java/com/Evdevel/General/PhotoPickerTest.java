/*
 * Tests both photo pickers against real JPEG files written to the public DCIM and Pictures
 * directories of Robolectric's external storage. PhotoPicker lists the pictures itself and pages
 * through them. PhotoPicker_old sends a pick intent, and Gallery answers the media query with a
 * path each test sets. Every successful pick is checked the same way through
 * assertSavedForTheGame: the Unity log names the copy in the activity's files directory, the copy
 * has the expected size, and the picker is finishing.
 */
package com.Evdevel.General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {
	
	/**
	 * Set in startUnity before each test; image creates the directories when it needs them.
	 */
	File dcim;
	File pictures;
	
	@Before
	public void startUnity() {
		Robolectric.setupActivity(UnityPlayerActivity.class);
		dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}
	
	private static File image(File dir, String name) throws IOException {
		return image(dir, name, 800, 600);
	}
	
	/**
	 * The file's extension does not change the format, so c.png still holds JPEG data.
	 */
	private static File image(File dir, String name, int width, int height) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
	
	private static int id(Activity activity, String name) {
		// Returns 0 when no id resource has that name.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
	
	/** The saved copy: sent to the game, scaled to the 320 px wide display. */
	private void assertSavedForTheGame(Activity activity) {
		// An 800x600 picture scaled to 320 px wide keeps its 4:3 shape, giving 320x240.
		assertSavedForTheGame(activity, 320, 240);
	}
	
	private void assertSavedForTheGame(Activity activity, int width, int height) {
		// Both pickers are expected to write this same file name; the log check reads the first
		// Unity entry, so nothing else may be logged earlier in the test.
		File saved = new File(activity.getFilesDir(), "BrightwavePhotoPick_.jpg");
		assertEquals("MainGameObject.imageSavedToDocuments(" + saved.getPath() + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
		Bitmap copy = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(width, copy.getWidth());
		assertEquals(height, copy.getHeight());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void pagesThroughPicturesAndSavesTheTappedOne() throws IOException {
		// Of these five entries the assertions expect three to be listed, two on the first page
		// and one on the second.
		image(dcim, "a.jpg");
		image(new File(dcim, "Camera"), "b.jpeg");
		image(pictures, "c.png");
		image(pictures, ".hidden.jpg");
		new File(pictures, "notes.txt").createNewFile();
		
		PhotoPicker picker = Robolectric.setupActivity(PhotoPicker.class);
		LinearLayout bucket = picker.findViewById(id(picker, "photopicker_imagebucket"));
		View next = picker.findViewById(id(picker, "photopicker_next"));
		View back = picker.findViewById(id(picker, "photopicker_back"));
		assertEquals(2, bucket.getChildCount());
		// Back is INVISIBLE on the first page and Next on the last, so both keep their place in
		// the layout.
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.INVISIBLE, back.getVisibility());
		
		next.performClick();
		assertEquals(1, bucket.getChildCount());
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		
		// Going back rebuilds the first page with two thumbnails; tapping the first one saves an
		// 800x600 picture as 320x240.
		back.performClick();
		assertEquals(2, bucket.getChildCount());
		bucket.getChildAt(0).performClick();
		assertSavedForTheGame(picker);
	}
	
	@Test
	public void pictureSmallerThanTheDisplayIsShownAndSavedAtItsOwnSize() throws IOException {
		// 300x200 is narrower than the 320 px display width the other tests expect, so the picture
		// should keep its own size.
		image(dcim, "small.jpg", 300, 200);
		PhotoPicker picker = Robolectric.setupActivity(PhotoPicker.class);
		LinearLayout bucket = picker.findViewById(id(picker, "photopicker_imagebucket"));
		View thumbnail = bucket.getChildAt(0);
		thumbnail.layout(0, 0, 300, 200);
		thumbnail.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		thumbnail.performClick();
		assertSavedForTheGame(picker, 300, 200);
	}
	
	/** Plays the gallery's media provider: the picked image's path in the DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the path a test sets reaches the provider instance Robolectric creates; a
		 * null path gives a row whose DATA is null.
		 */
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * Ignores the uri and every query argument and always returns one row, so any picked item
		 * maps to path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
	
	@Test
	public void oldPickerSavesTheGalleryPick() throws IOException {
		Gallery.path = image(dcim, "pick.jpg").getPath();
		// Registers Gallery under the media authority, so queries on MediaStore image URIs reach
		// it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		PhotoPicker_old picker = Robolectric.setupActivity(PhotoPicker_old.class);
		ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		// The old picker asks with ACTION_PICK and request code 1, and the result below is
		// delivered for that request.
		assertEquals(1, request.requestCode);
		
		// The item id in the uri does not matter, because Gallery ignores the uri.
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertSavedForTheGame(picker);
	}
	
	@Test
	public void oldPickerCancelledOrPickWithoutAPathJustFinishes() {
		PhotoPicker_old picker = Robolectric.setupActivity(PhotoPicker_old.class);
		ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
		// A cancel with no data intent must only finish the picker.
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(picker.isFinishing());
		
		Gallery.path = null; // an item the gallery has no file for
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		picker = Robolectric.setupActivity(PhotoPicker_old.class);
		request = shadowOf(picker).getNextStartedActivityForResult();
		// A pick whose DATA is null must finish the picker without logging to Unity or writing a
		// copy.
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")));
		assertTrue(picker.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		assertFalse(new File(picker.getFilesDir(), "BrightwavePhotoPick_.jpg").exists());
	}
}
