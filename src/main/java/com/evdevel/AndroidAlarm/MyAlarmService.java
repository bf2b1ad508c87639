/*
 * Runs when the scheduled alarm fires and turns the title and message in its start intent into a
 * status-bar notification; tapping it opens MessageReceivedActivity with the message.
 */
package com.evdevel.AndroidAlarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evdevel.Register.MessageReceivedActivity;

public class MyAlarmService extends Service
{ 
    public void onCreate() 
    {
    }
    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override 
    public IBinder onBind(Intent intent) {
            return null;
    } 
    @Override 
    public void onDestroy() { 
            super.onDestroy(); 
    }
  
    
    public int onStartCommand(Intent intent, int flags, int startId) {

    	super.onStartCommand(intent, flags, startId);
        
	// A sticky restart by the system delivers a null intent, and no notification is posted then.
	if(intent == null){
		return Service.START_STICKY;
	}
    	
    	String theMessage = intent.getStringExtra("message");
    	String theTitle = intent.getStringExtra("title");
    	
    	NotificationManager notMan = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
    	
    	// The icon is looked up by resource name at runtime; getIdentifier gives 0 if no drawable
    	// named app_icon exists.
    	int icon = getResources().getIdentifier("app_icon", "drawable", getPackageName());

    	Notification notification = new Notification(icon, theMessage, System.currentTimeMillis());
    	
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        Intent notificationIntent1 = new Intent(this, MessageReceivedActivity.class);
        
        // Only the message is passed on, so the activity finds no title extra.
        notificationIntent1.putExtra("message", theMessage);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, theTitle, theMessage, pendingIntent);
        // Id 0 is also used by GCMIntentService, so each notification replaces the previous one
        // from either source.
        notMan.notify(0, notification);
      	
    	return Service.START_STICKY;
    } 
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
}
