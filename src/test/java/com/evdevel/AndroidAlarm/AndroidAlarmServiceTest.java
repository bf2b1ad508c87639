/*
 * Checks the alarm plug-in: StartService schedules an RTC_WAKEUP alarm, and running MyAlarmService
 * with that alarm's intent posts a notification whose tap opens MessageReceivedActivity with the
 * message. scheduledServiceIntent reads the next scheduled alarm, checks its type and time, and
 * returns the intent it carries, which each test hands to MyAlarmService itself. Further tests
 * cover a second alarm replacing the first notification, an alarm that fires after the plug-in's
 * static fields are cleared, and CancelService before and after an alarm is set.
 */
package com.evdevel.AndroidAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evdevel.Register.MessageReceivedActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidAlarmServiceTest {
	
	/**
	 * The time is checked within 1000 ms because the test reads the clock itself: for from =
	 * 1000000 and 30 seconds the trigger must fall between 1029000 and 1031000.
	 */
	private Intent scheduledServiceIntent(AlarmManager alarms, long from, int seconds) {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(from + seconds * 1000L, alarm.triggerAtTime, 1000);
		return shadowOf(alarm.operation).getSavedIntent();
	}
	
	@Test
	public void firedAlarmPostsNotificationThatOpensTheMessage() {
		UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
		AlarmManager alarms = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		AndroidAlarmService.StartService(unity, 30, "Pixo BG Boxing", "Your gloves are ready");
		
		Intent fired = scheduledServiceIntent(alarms, now, 30);
		// The alarm firing is played by starting the service directly with the saved intent, as
		// start id 1.
		Robolectric.buildService(MyAlarmService.class, fired).create().startCommand(0, 1);
		
		NotificationManager notifications = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Your gloves are ready", notification.tickerText.toString());
		assertEquals("Pixo BG Boxing", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your gloves are ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The small icon must be the app's drawable named app_icon, looked up by name in the app's
		// resources.
		assertEquals(unity.getResources().getIdentifier("app_icon", "drawable", unity.getPackageName()), notification.icon);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MessageReceivedActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Your gloves are ready", tap.getStringExtra("message"));
	}
	
	@Test
	public void laterAlarmsNotificationOpensItsOwnMessage() {
		UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
		AlarmManager alarms = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
		AndroidAlarmService.StartService(unity, 45, "Round two", "Stretch before the bell");
		// Both alarms are checked under notification id 0, so the second replaces the first and
		// its tap intent carries the newer message.
		Robolectric.buildService(MyAlarmService.class, scheduledServiceIntent(alarms, System.currentTimeMillis(), 45)).create().startCommand(0, 1);
		AndroidAlarmService.StartService(unity, 3600, "Cool down", "Drink 500 ml of water");
		Robolectric.buildService(MyAlarmService.class, scheduledServiceIntent(alarms, System.currentTimeMillis(), 3600)).create().startCommand(0, 2);
		
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Drink 500 ml of water", notification.tickerText.toString());
		assertEquals("Drink 500 ml of water", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("message"));
	}
	
	@Test
	public void alarmAfterTheGameWasClosedStillPostsItsMessage() {
		UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
		AndroidAlarmService.StartService(unity, 5, "Title", "Message");
		Intent fired = scheduledServiceIntent((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE), System.currentTimeMillis(), 5);
		// the game's process is gone: no Unity activity, and the plug-in's statics are empty again
		UnityPlayer.currentActivity = null;
		// With these cleared, the title and message checked below can only come from the fired
		// intent.
		AndroidAlarmService.theMessage = AndroidAlarmService.theTitle = "";
		Robolectric.buildService(MyAlarmService.class, fired).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Message", notification.tickerText.toString());
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
	
	@Test
	public void cancelServiceRemovesTheAlarmAndDoesNothingBeforeStart() {
		// Called before any StartService and before the Unity activity exists, to show it does
		// nothing and throws nothing then.
		AndroidAlarmService.CancelService();
		UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
		AlarmManager alarms = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
		AndroidAlarmService.StartService(unity, 60, "Title", "Message");
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		AndroidAlarmService.CancelService();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
