/*
 * Shows a full-screen camera preview with a centred shutter button and caption, and turns one shot
 * into a saved picture for the Unity side. A tap opens a progress dialog and calls takePic on the
 * Preview view with this activity, which implements Camera.PictureCallback. onPictureTaken then
 * decodes, shrinks, rotates and writes the image, tells Unity its path when the write succeeded,
 * and closes the activity. The dialog field is set in TakeShot and dismissed in onPictureTaken, so
 * the callback relies on TakeShot having run first.
 */
package com.Evdevel.General;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class CameraPreview extends Activity implements Camera.PictureCallback {
	
	private Preview mPreview;
	private ImageButton mClickButton;
	private RelativeLayout mLayout;
	private ProgressDialog mDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = this.getBaseContext().getResources();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mLayout = new RelativeLayout(this);
		
		mPreview = new Preview(this);
		// The preview is sized to the display's full width and height in pixels and added first,
		// so the button and label added later sit on top of it.
		mLayout.addView(mPreview, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
		mClickButton = new ImageButton(this);
		mClickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	TakeShot();
            }
            });
		mLayout.addView(mClickButton, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mClickButton.getLayoutParams();
		lp.bottomMargin = 10;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE); 
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); 
		mClickButton.setLayoutParams(lp);
		// The button needs an id before the label's ABOVE rule reads it with getId; without one
		// the rule would have no anchor.
		mClickButton.setId(View.generateViewId());
		
		TextView label = new TextView(this);
		label.setText("Take Picture");
		label.setTextColor(Color.WHITE);
		label.setShadowLayer(3, 0, 0, Color.BLACK);
		RelativeLayout.LayoutParams labelLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelLp.addRule(RelativeLayout.ABOVE, mClickButton.getId());
		labelLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		mLayout.addView(label, labelLp);
		
		//get resource by name
		
		int resID = getResources().getIdentifier("pixo_camera_icon", "drawable",this.getPackageName());
		// The icon is looked up by name at runtime, so a drawable named pixo_camera_icon must
		// exist in the app package; a zero id from getIdentifier makes getDrawable throw.
		mClickButton.setImageDrawable(res.getDrawable(resID));
		setContentView(mLayout);
	}

    @Override
    public void onStop() {
        super.onStop();       
    }
    
    private void TakeShot()
    {   	
    	mDlg = new ProgressDialog(this);
    	mDlg.setMessage("Processing...");
    	mDlg.show();
    	
    	// The progress dialog stays up until onPictureTaken dismisses it.
    	mPreview.takePic(this);
    }
    
	public void onPictureTaken(byte[] data, Camera camera) 
    {    	
		Log.i("Pic Length", Integer.toString(data.length));
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Example: a 3264x2448 shot is wider than tall, so the scale is 1280/3264 and it becomes
		// 1280x960; a picture already within 1280 on both sides keeps its size.
		float targetWidth = 1280.f, targetHeight = 1280.f;

	    float width = b.getWidth();
	    float height = b.getHeight();
	    
	    // shrink so the longer side fits the target size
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
		    	float heightScale = targetHeight / height;
		    	width *= heightScale;
		    	height *= heightScale;
		    }
	    }
	    
		Bitmap source = b;
		b = Bitmap.createScaledBitmap(source, (int)width, (int)height, true);
		// createScaledBitmap may hand back the same object when the size is unchanged, so the
		// source is recycled only when a new bitmap came back.
		if (b != source) source.recycle();
		
		Matrix mtx = new Matrix();
		mtx.postRotate(90);
		
		data = null;
		
	    // The 90-degree rotation swaps the sides, so the 1280x960 example is stored as 960x1280.
	    Bitmap rb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mtx, true);
	    b.recycle();
	    b = null;
	    mtx.reset();
	    mtx = null;
	    
		// The current time in milliseconds gives each shot its own file name in the app's private
		// files directory.
		String fileName = "Brightwave_" + Calendar.getInstance().getTimeInMillis() + ".jpg";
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
		
		rb.recycle();
		rb = null;
		
		// Dropping the first character and putting a slash back rebuilds the absolute
		// files-directory path, which is then joined with the file name.
		String basePath  = getBaseContext().getFilesDir().toString().substring(1);
		String fullPath = "/" +basePath + "/" + fileName;
		// Unity is told only when compress reported success; after a failed write the activity
		// still closes, without a message.
		if (saved)
		UnityPlayer.UnitySendMessage("MainGameObject", "imageSavedToDocuments", fullPath);
	     
	    mDlg.dismiss();
	    mPreview.destroyDrawingCache();
	    mLayout.removeAllViews();
	    
	    System.gc();
		this.finish();
    }      
}
