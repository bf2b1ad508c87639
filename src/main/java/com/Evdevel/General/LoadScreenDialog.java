/*
 * Builds and immediately shows a full-screen translucent dialog holding a solid cyan square, all
 * inside the constructor, so creating an instance is what displays it. A separate method returns
 * an endlessly repeating rotation animation, which the constructor does not apply to anything.
 */
package com.Evdevel.General;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LoadScreenDialog {
	String sPackageName = "";
	
	public LoadScreenDialog(Context theContext)
	{
		Log.i("Loading", "Configuring File..");
	    BitmapFactory.Options theOpt = new BitmapFactory.Options();
	    theOpt.inDither = true;
	    theOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    Log.i("Loading", "Configuration is done.");
	    Log.i("Loading", "Setting Bitmap in Image View");

	    // 65536 entries are exactly 256 x 256, the size of the bitmap built from them below.
	    int[] theColors = new int[65536];
	    // fill the array with a solid color
	    for(int p=0;p<theColors.length;p++){
	        theColors[p] = Color.CYAN;
	    }
	    
	    Bitmap theImage = Bitmap.createBitmap(theColors, 256, 256, Bitmap.Config.ARGB_8888);
	    	    
	    int width = theImage.getWidth();
	    int height = theImage.getHeight();
	    int newWidth = 210;
	    int newHeight = 210;
	    // calculate the scale
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);
	    matrix.postRotate(0);
	    // recreate the new Bitmap
	    Bitmap theNewImage = Bitmap.createBitmap(theImage, 0, 0, width, height, matrix, true);
	    
	    Log.i("Loading", "Cheese");
	    
	    ImageView theImageView = new ImageView(theContext);
	    theImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
	    	            LinearLayout.LayoutParams.FILL_PARENT));
	    theImageView.setImageBitmap(theNewImage);
	    // CENTER shows the 210x210 bitmap at its own size in the middle of the full-screen view,
	    // without stretching it.
	    theImageView.setScaleType(ImageView.ScaleType.CENTER);
	    // Now to set up the actual layout
	    LinearLayout theLayOut = new LinearLayout(theContext);
	    theLayOut.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    theLayOut.addView(theImageView);
	    Dialog theDialog = new Dialog(theContext,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        theDialog.setContentView(theLayOut);
        // A touch outside the content cancels the dialog; no reference to it is kept, so nothing
        // else in this class can close it.
        theDialog.setCanceledOnTouchOutside(true);

        theDialog.show();
	}

    public Animation GetProgressAnimation() {
        // Turns from 0 to 360 degrees about the point (0,0), the view's top-left corner. Each pass
        // lasts 10 seconds, and REVERSE with an infinite count makes every other pass spin back
        // the other way.
        Animation anim = new RotateAnimation(0.0f, 360.0f , 0.0f, 0.0f);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(10000);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        return anim;
    }
}
