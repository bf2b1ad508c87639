/*
 * Handles callbacks from the GCM library: a new registration id goes to the Unity object
 * TokenHolder, and each incoming push becomes a notification that opens MessageReceivedActivity.
 * Errors and unregistration are only logged.
 */
package com.evdevel.GCMRegister;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.evdevel.Register.MessageReceivedActivity;
import com.unity3d.player.UnityPlayer;

public class GCMIntentService extends GCMBaseIntentService{

	/**
	 * SENDER_ID is read when the service is constructed, so RegisterActivity.Register must set it
	 * before GCM first creates this service.
	 */
	public GCMIntentService() {
		super(RegisterActivity.SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {

		Log.e("GCM", "Error! " + errorId);

	}

	@Override
	protected void onMessage(final Context context, Intent intent) {

		Log.e("GCM", "GOT MESSAGE");
		
		 // The push payload uses the capitalised keys Message and Title; createNotification copies
		 // them under lowercase keys for the activity.
		 final String message = intent.getExtras().getString("Message");
	     final String title = intent.getExtras().getString("Title");
	     
	     Log.e("GCM", "Message: " + message);
	     Log.e("GCM", "Title: " + title);
	     
	     // The notification is built and posted on a separate thread, which captures the final
	     // context and strings.
	     Thread t = new Thread() { 
	    	  public void run() { 
	    	      createNotification(context, title, message); 
	    	  } 
	    	}; 
	    	t.start(); 

	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	public void createNotification(Context context, String title, String message) {

	    NotificationManager notMan = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	    
	    int icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
	    
	    // Falls back to the ic_launcher drawable when no app_icon drawable exists, which
	    // getIdentifier reports as 0.
	    if(icon == 0)
	    	icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());

	    Notification notification = new Notification(icon, message, System.currentTimeMillis());
	        
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	    Intent notificationIntent1 = new Intent(context, MessageReceivedActivity.class);

	    notificationIntent1.putExtra("message", message);
	    notificationIntent1.putExtra("title", title);

	    // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent, so a tap always
	    // delivers the newest title and message; notification id 0 likewise replaces any earlier
	    // one.
	    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	    notification.setLatestEventInfo(context, title, message, intent);
	    notMan.notify(0, notification);

	}
	
	@Override
	protected void onRegistered(Context context, String regID) {
		
		Log.e("GCM", "Registered: " + regID);
		
		// UnitySendMessage calls the ListenForToken method on the Unity object TokenHolder,
		// passing the id as its string argument.
		UnityPlayer.UnitySendMessage("TokenHolder", "ListenForToken", regID);
		
	}

	@Override
	protected void onUnregistered(Context context, String regID) {
		
		Log.e("GCM", regID + " Unregistered");
		
	}
	

}
