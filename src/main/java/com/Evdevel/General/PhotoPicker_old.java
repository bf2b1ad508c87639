/*
 * Picks one image through the system gallery instead of an in-app grid, then saves a screen-sized
 * copy and notifies Unity just as PhotoPicker does. onCreate starts the pick at once with request
 * code SELECT_PICTURE. onActivityResult resolves the returned content URI to a file path through
 * the MediaStore DATA column, saves the image and finishes. Any other result, such as a cancelled
 * pick, only finishes the activity.
 */
package com.Evdevel.General;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoPicker_old extends Activity {
	
	/**
	 * Request code that onActivityResult checks to recognise its own pick.
	 */
	private static final int SELECT_PICTURE = 1;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        OpenPhotoPicker();
	    }
	 
	 private void OpenPhotoPicker()
	 {
		 Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 startActivityForResult(intent, SELECT_PICTURE);
	 }
	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 final Intent d = data;
		 // Set only on a successful pick, so exactly one of the two runnables below closes the
		 // activity.
		 boolean finished = false;
		 Log.i("Photo picker onactivityresulted ", Integer.toString(resultCode) + " " + Integer.toString(requestCode)) ;
	 	
	   if (resultCode == Activity.RESULT_OK){
	     if (requestCode == SELECT_PICTURE){
	       finished = true;
			this.runOnUiThread(new Runnable() {
		

		    public void run() {
		         
		    	Uri selectImage = d.getData();
		        String path = UriToPath(selectImage);
		
		        // A null path skips saving, but the activity still finishes.
		        if (path != null) {
		         Log.i("Pic Path", path);
		
					SaveOutImage(path);
		        }
					finish();

		  }});
		  
	     }
	   }
	   
	   if (!finished)
	   {
		  Log.i("Photo picker no selection ", "made no selectionz") ;
		  this.runOnUiThread(new Runnable() {
		
		    public void run() {
		    
		    	System.gc();
		  		finish();
		    }
          });
	   }
	 }
	
	 /**
	  * Uses the same sizing, fixed file name and Unity notification as PhotoPicker: on a 1080x1920
	  * screen a 4000x3000 picture becomes 1080x810.
	  */
	 private void SaveOutImage(String filePath)
		{
	        Bitmap b = BitmapFactory.decodeFile(filePath);
			float targetWidth = 1920.f, targetHeight = 1920.f;
			Display display = getWindowManager().getDefaultDisplay();
			targetWidth = display.getWidth();
			targetHeight = display.getHeight();
		    float width = b.getWidth();
		    float height = b.getHeight();
		    
		    // the longer side is scaled to the display width, a tall picture's to the shorter display side
		    if (width > targetWidth || height > targetHeight)
		    {
			    if (width > height)
			    {
			    	float widthScale = targetWidth / width;
			    	width *= widthScale;
			    	height *= widthScale;
			    }
			    else 
			    {
			    	float heightScale = Math.min(targetWidth, targetHeight) / height;
			    	width *= heightScale;
			    	height *= heightScale;
			    }
		    }
    
    
		    Bitmap rb = Bitmap.createScaledBitmap(b,(int)width,(int)height,true);
    
    
    
    
		    if (rb != b) b.recycle();
    	    b = null;

			String fileName = "BrightwavePhotoPick_" + ".jpg";
			boolean saved = false;
			try
			{
				FileOutputStream fileOutput = getBaseContext().openFileOutput(fileName, MODE_PRIVATE);
				saved = rb.compress(Bitmap.CompressFormat.JPEG, 100, fileOutput);
				fileOutput.close();
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
			//get the full file path of what we just saved
			rb.recycle();
	    	rb = null;
			    
			String basePath  = getBaseContext().getFilesDir().toString().substring(1);
			String fullPath = "/" + basePath + "/" + fileName;
			System.gc();
			try
			{
			if (saved)
			UnityPlayer.UnitySendMessage("MainGameObject", "imageSavedToDocuments", fullPath);
			}
			catch (Exception x)
			{
				Log.i("Exception thrown from unitysendmessage","ahhz");
			}
		}
	 
	 /**
	  * Reads the DATA column of the first row for the URI, which holds the image's file path;
	  * managedQuery ties the cursor to this activity.
	  */
	 private String UriToPath(Uri uri)
	 {
		 String[] type={
        	    MediaStore.Images.Media.DATA
         };
         Cursor cur=managedQuery(uri, type, null, null, null);
         int column_index =cur.getColumnIndexOrThrow(type[0]);
         cur.moveToFirst();
         return cur.getString(column_index);
	 }


}
