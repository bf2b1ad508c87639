/*
 * Schedules a one-shot wake-up alarm that starts MyAlarmService with a title and message after a
 * delay, and can cancel it later. CancelService depends on StartService having run first, since it
 * reads the activity and PendingIntent kept in static fields.
 */
package com.evdevel.AndroidAlarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class  AndroidAlarmService extends Activity {
	private static PendingIntent pendingIntent;
	
	public static String theMessage = "";
    public static String theTitle = "";
    
    static Activity staticContext = null;
	
	public static void StartService(Activity context, int timeInSeconds, String sTitle, String sMessage){
		staticContext = context;
		Log.d("rar", "service started");
		theTitle = sTitle;
		theMessage = sMessage;
			
	    Intent myIntent = new Intent(context, MyAlarmService.class); 
	    myIntent.putExtra("title", sTitle);
	    myIntent.putExtra("message", sMessage);
	    
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a second call
	    // replaces its extras and the earlier alarm instead of adding another.
	    pendingIntent = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	    
	    Calendar calendar = Calendar.getInstance();
	    
	    Log.d("rar", "halfway");
	    
	    // Fire time is now plus timeInSeconds: 90 gives an alarm one and a half minutes ahead;
	    // RTC_WAKEUP wakes a sleeping device.
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    calendar.add(Calendar.SECOND,timeInSeconds);
	    
	    alarmManager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), pendingIntent);
	}
	
	public static void CancelService(){
		if(staticContext == null)
			return;
		
		 AlarmManager alarmManager = (AlarmManager) staticContext.getSystemService(ALARM_SERVICE);
		 
		 if(pendingIntent != null)
		    alarmManager.cancel(pendingIntent);
	}
}
