/*
 * Lets the user pick one photo from the device's DCIM and Pictures folders, shown a page at a
 * time, and hands a screen-sized copy to the Unity side. onCreate finds the views by resource
 * name, scans both folders recursively into m_sImagePaths, shows page 0 and wires the Next and
 * Back buttons. Each page rebuilds m_ivImages, pairing every thumbnail with its file path. A tap
 * looks up that pair, writes a resized JPEG to the app's private files, notifies Unity and closes.
 * m_Page and the path list are shared by the paging method and the button handlers.
 */
package com.Evdevel.General;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoPicker extends Activity {
	
	/**
	 * Holds pairs for the page on screen only; LoadPics replaces the list on each page change.
	 */
	private List<ImageViewPathPair> m_ivImages = new ArrayList<ImageViewPathPair>();
	private ScrollView m_MainScroller;
	private LinearLayout m_MainLayout;
	private LinearLayout m_ImageBucket;
	private RelativeLayout m_ButtonPanel;
	private Button m_NextBtn;
	private Button m_BackBtn;
	private List<Uri> m_sImagePaths = new ArrayList<Uri>();
	/**
	 * Two pictures per page: page n covers indices 2n and 2n+1 of m_sImagePaths.
	 */
	private int m_PageSize = 2;
	private int m_Page = 0;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        int resID = getResources().getIdentifier("photopicker_main", "layout", getPackageName());
	        setContentView(resID);
	        // Must follow setContentView, because findViewById searches the layout it set.
	        PopulateIDs();
	        // Paths from DCIM are listed before those from Pictures, which fixes the order of the
	        // pages.
	        LoadPicPaths(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), true);
	        LoadPicPaths(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), true);
	        LoadPics(m_Page);
	        SetupEvents();
	    }
	 
	 	/**
	 	 * Links a thumbnail view to the file path it was decoded from, so a click can recover
	 	 * which file was chosen.
	 	 */
	 	public class ImageViewPathPair 
	 	{
	 		public ImageView MyImage;
	 		public String MyPath;
	 		
	 		ImageViewPathPair(ImageView iv, String path)
	 		{
	 			MyImage = iv;
	 			MyPath = path;
	 		}
	 	}
	 	
	 	
	 	private void PopulateIDs()
	 	{
	 		int resID = getResources().getIdentifier("photopicker_mainlayout", "id", getPackageName());
	        m_MainLayout = (LinearLayout)findViewById(resID);
	        resID = getResources().getIdentifier("photopicker_next", "id", getPackageName());
	        m_NextBtn  = (Button)findViewById(resID);
	        resID = getResources().getIdentifier("photopicker_back", "id", getPackageName());
	        m_BackBtn  = (Button)findViewById(resID);
	        resID = getResources().getIdentifier("photopicker_buttonpanel", "id", getPackageName());
	        m_ButtonPanel  = (RelativeLayout)findViewById(resID);
	        resID = getResources().getIdentifier("photopicker_imagebucket", "id", getPackageName());
	        m_ImageBucket = (LinearLayout)findViewById(resID);
	        resID = getResources().getIdentifier("photopicker_mainscroller", "id", getPackageName());
	        m_MainScroller  = (ScrollView)findViewById(resID);
	 	}
	 	
	 	/**
	 	 * Adds a file URI for each .jpg, .jpeg or .png name, in any case, that does not start with
	 	 * a dot, and visits subfolders when recursive is true. Any exception silently ends the
	 	 * scan of that folder and keeps the paths already added.
	 	 */
	 	private void LoadPicPaths(File directory, boolean recursive)
	 	{
	 		try 
	 		{
		 		if (directory != null && directory.listFiles() != null)
		 		{
					File[] files    = directory.listFiles();
		 		    for (File child : files)
		 		    {
		 		    	if (!".".equals(child.getName().substring(0,1)) && !"..".equals(child.getName()) && 
		 		    		(child.getName().toLowerCase().endsWith(".jpg") ||
		 		    		child.getName().toLowerCase().endsWith(".jpeg") || 
		 		    		child.getName().toLowerCase().endsWith(".png")))
		 		    	{
		 		    		m_sImagePaths.add(Uri.fromFile(child));
		 		    	}
		 		    	// Every child is recursed into, directory or not; for a plain file
		 		    	// listFiles returns null, so that call returns at once.
		 		    	if (recursive)
		 		    		LoadPicPaths(child, true);
		 		    }
		 		}
	 		} 
	 		catch (Exception x)
	 		{
	 			
	 		}
	 	}

	 	/**
	 	 * Clears the previous page's views and pairs, then decodes up to m_PageSize thumbnails.
	 	 * Example with five paths: page 0 shows indices 0 and 1, and Next is visible since 5 > 2;
	 	 * page 2 shows only index 4, Next hides since 5 > 6 is false, and Back shows since the
	 	 * page is not 0.
	 	 */
	 	private void LoadPics(int page){
	 		m_Page = page;
	 		m_ImageBucket.removeAllViews();
	 		m_ivImages = new ArrayList<ImageViewPathPair>();
	 		System.gc();
	 		// Scrolls back to the top so a new page starts at its first picture.
	 		m_MainScroller.scrollTo(0, 0);
	 		
			for (int i = m_PageSize * m_Page; 
					i < m_PageSize * m_Page + m_PageSize && m_sImagePaths.size() > i && m_sImagePaths.get(i) != null ; i++)
	 		{
				LoadPic(m_sImagePaths.get(i));
	 		}
			if (m_sImagePaths.size() > m_PageSize * m_Page + m_PageSize)
			{
				m_NextBtn.setVisibility(ImageView.VISIBLE);
			}
			else 
			{
				m_NextBtn.setVisibility(ImageView.INVISIBLE);
			}
			if (m_Page != 0)
			{
				m_BackBtn.setVisibility(ImageView.VISIBLE);
			}
			else 
			{
				m_BackBtn.setVisibility(ImageView.INVISIBLE);
			}
	 	}
	 	
	 	/**
	 	 * A picture that fails to decode or scale throws inside the try and is skipped, so a page
	 	 * can show fewer than m_PageSize images.
	 	 */
	 	private void LoadPic(Uri aUri)
		{
			try
			{
				ImageView newIV = new ImageView(this);
				String path = aUri.getPath();
				// Thumbnails are limited to about 500 pixels on the longer side.
				newIV.setImageBitmap(ScaledBitmapAtPath(path, 500.0f,500.0f));
				SetupIVEvents(newIV);
					
				m_ImageBucket.addView(newIV);
				
				ImageViewPathPair newIVPair = new ImageViewPathPair(newIV, path);
				
				m_ivImages.add(newIVPair);
				
				
			} catch (Exception x) {
			}
		}
	 	
	 	private void SetupIVEvents(ImageView iv){
	 		final ImageView myIV = iv;
	 		// Captures the list LoadPics has just created. The pair for this view is added to it
	 		// right after this call and before any click can happen, so the lookup below finds it.
	 		final List<ImageViewPathPair> myIVs = m_ivImages;
			iv.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View arg0) {
					for (ImageViewPathPair item : myIVs){
						if (item.MyImage == myIV)
						{
							Log.i("Image Picked at zpath ", item.MyPath);
							SaveOutImage(item.MyPath);
							finish();
						}
					}
				}
			});
	 	}
	 	
	 
	 	private void SetupEvents(){
	 		
	 		m_NextBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View arg0) {
					// Next is visible only when a later page exists, and Back only away from page
					// 0, which keeps the page index in range.
					LoadPics(m_Page + 1);
				}
			});
	 		m_BackBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View arg0) {
					LoadPics(m_Page - 1);
				}
			});
	 	}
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
	 	
	 	/**
	 	 * Example with a target of 500: 2000x1000 scales by 0.25 to 500x250, and 1000x2000 by
	 	 * 500/2000 to 250x500; a picture within 500 on both sides comes back at its own size.
	 	 */
	 	private Bitmap ScaledBitmapAtPath(String filePath, float targetWidth, float targetHeight)
	 	{
	 		    Bitmap b = BitmapFactory.decodeFile(filePath);
	        
			    float width = b.getWidth();
			    float height = b.getHeight();
			    
			    // the longer side is scaled to the target width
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
				    	float heightScale = targetWidth / height;
				    	width *= heightScale;
				    	height *= heightScale;
				    }
			    }
			    
			    Bitmap rb = Bitmap.createScaledBitmap(b,(int)width,(int)height,true);
			    if (rb != b) b.recycle();
			    b = null;
			    return rb;
	 	}
	 	
	 	/**
	 	 * Fits the picture to the screen and writes it as a quality-100 JPEG under one fixed name
	 	 * in the app's private files, replacing the previous pick. Its absolute path goes to
	 	 * MainGameObject only when compress succeeded.
	 	 */
	 	private void SaveOutImage(String filePath)
		{
	        Bitmap b = BitmapFactory.decodeFile(filePath);
			float targetWidth = 1920.f, targetHeight = 1920.f;
			Display display = getWindowManager().getDefaultDisplay();
			// The display size replaces the 1920 defaults. Example on a 1080x1920 screen: a
			// 4000x3000 picture scales by 1080/4000 to 1080x810, and a 3000x4000 one by
			// min(1080,1920)/4000 to 810x1080.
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
			    
			// Rebuilds the absolute files-directory path the same way as for a camera shot.
			String basePath  = getBaseContext().getFilesDir().toString().substring(1);
			String fullPath = "/" +basePath + "/" + fileName;
			System.gc();
			try
			{
				// An exception from the Unity call is logged and swallowed, so the click handler
				// still goes on to finish the activity.
				if (saved)
				UnityPlayer.UnitySendMessage("MainGameObject", "imageSavedToDocuments", fullPath);
			}
			catch (Exception x)
			{
				Log.i("Exception thrown from unitysendmessage","ahhz");
			}
		}
}
