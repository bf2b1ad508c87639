/*
 * Shows a full-screen black page with a notification's title, message and app icon, plus Launch
 * and Exit buttons. Notifications from MyAlarmService and GCMIntentService open it, and it builds
 * views only when the intent carries a non-empty message; otherwise no content is set. When
 * Unity's current activity exists, that activity is forced to portrait while the page shows and
 * serves as the context for the views. The static fields keep that activity and its earlier
 * orientation for the button handlers.
 */
package com.evdevel.Register;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.AndroidAlarm.AndroidAlarmService;
import com.unity3d.player.UnityPlayer;

public class MessageReceivedActivity extends Activity {
	
	/**
	 * Orientation requested before this page forced portrait; Launch restores it.
	 */
	static int prevOrientation = 0;
	/**
	 * Unity's current activity, or this activity when there is none; both button handlers act on
	 * it.
	 */
	static Context context = null;

	Bundle tempInstanceState = null;
	
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        
        Log.i("GCM", "on create message rec");
        
        tempInstanceState = inState;
        
        Bundle extras = getIntent().getExtras();
        
        if(extras != null) {
        	
        	String message = extras.getString("message");
        	String title = extras.getString("title");
        	
        	if(message != null && message.length() > 0) {

        		DisplayMetrics metrics = new DisplayMetrics();
        		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        		
        		// Opening the page cancels any alarm still pending from
        		// AndroidAlarmService.StartService.
        		AndroidAlarmService.CancelService();
        		
        		context = UnityPlayer.currentActivity;
        		
        		// The orientation is saved before portrait is forced, from Unity's activity if
        		// present, else from this one.
        		prevOrientation = context != null ? ((Activity) context).getRequestedOrientation() : getRequestedOrientation();
        		
        		if(context != null)
        			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        		else{
        			context = this;
        			
        		}
        		
        		RelativeLayout theLayout = new RelativeLayout(context);
                
        		theLayout.setLayoutParams(new ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels));
                
        		theLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        		theLayout.setBackgroundColor(Color.BLACK);
        		
                LinearLayout layout = new LinearLayout(context);
                // The text column sits at the top, full screen width and a fixed 300 pixels tall.
                ViewGroup.LayoutParams layParam = new ViewGroup.LayoutParams(metrics.widthPixels, 300);
                layout.setLayoutParams(layParam);
                layout.setOrientation(LinearLayout.VERTICAL);
                
                theLayout.addView(layout);
                
                // Each button is 10% of screen height but at least 80 pixels: 1920 gives 192,
                // while 600 gives 80 because 60 is below the minimum.
                int buttonHeight = (int) Math.max(metrics.heightPixels * 0.1f, 80);
                
                // The button area is twice the button height and pinned to the bottom, so Launch
                // sits at its top and Exit at its bottom.
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(metrics.widthPixels, buttonHeight*2);

                layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParam.addRule(RelativeLayout.ALIGN_BOTTOM);
                
        		RelativeLayout buttonLayout = new RelativeLayout(context);
        		buttonLayout.setLayoutParams(layoutParam);
        		
        		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        		theLayout.addView(buttonLayout);
 
                if(theLayout != null)
                {
                	int color = Color.argb(255, 200, 200, 200);
        		
                	TextView titleTextView = new TextView(context);
                	titleTextView.setText(title);
                	titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                	titleTextView.setTextColor(color);
                	titleTextView.setTextSize(25);
                	layout.addView(titleTextView);
 
                	TextView messageTextView = new TextView(context);
                	messageTextView.setText(message);
                	messageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                	messageTextView.setTextColor(color);
                	messageTextView.setTextSize(17);
                	layout.addView(messageTextView);
        		
                	// Falls back to ic_launcher when no app_icon drawable exists.
                	int icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
                	
                	if(icon == 0)
                		icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());

                	ImageView img = new ImageView(context);
                	img.setImageResource(icon);
                	layout.addView(img);
   
                	RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(metrics.widthPixels, buttonHeight);

                	buttonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                	buttonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                	Button launchButton = new Button(context);
                	launchButton.setText("Launch");
                	// Launch restores the saved orientation on the stored activity and closes this
                	// page.
                	launchButton.setOnClickListener(new View.OnClickListener() {
                	    public void onClick(View v) {
                	    	
                	    	((Activity) context).setRequestedOrientation(prevOrientation); 
                	    	
                	    	finish();
                	    }
                	});
			
                	buttonLayout.addView(launchButton, buttonParam);
			
                	RelativeLayout.LayoutParams buttonParam2 = new RelativeLayout.LayoutParams(metrics.widthPixels, buttonHeight);

                	buttonParam2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                	buttonParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
                	Button exitButton = new Button(context);
                	exitButton.setText("Exit");
                	// Exit sends the stored activity's task to the background before closing this
                	// page; with no Unity activity, the stored one is this page itself.
                	exitButton.setOnClickListener(new View.OnClickListener() {
                	    public void onClick(View v) {
                	    	((Activity) context).moveTaskToBack(true);
                	    	finish();
                	    }
                	});
			
                	buttonLayout.addView(exitButton, buttonParam2);
                }
        		
                // The views were built with the stored context but become this activity's content.
                setContentView(theLayout);
        	}
    	}
    }
}
