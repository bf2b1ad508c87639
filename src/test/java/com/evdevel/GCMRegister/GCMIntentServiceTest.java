/*
 * Checks the GCM plug-in: Register starts the REGISTER service, and answers from GCM are delivered
 * by broadcasting them, letting the receiver start GCMIntentService, and running that service. A
 * token answer reaches the game as a Unity message, a token already received is sent at once on
 * the next Register, a RECEIVE message posts a notification that opens MessageReceivedActivity,
 * and an error answer is only logged under GCM. The service's work may finish later, so
 * deliverFromGcm polls until the test's condition holds or five seconds pass.
 */
package com.evdevel.GCMRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.evdevel.Register.MessageReceivedActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	Application app;
	
	/**
	 * Installs the com.google.android.gsf package so the device has Google services, and starts
	 * the Unity activity, before each test.
	 */
	@Before
	public void startUnityOnAGoogleDevice() {
		app = RuntimeEnvironment.getApplication();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		Robolectric.setupActivity(UnityPlayerActivity.class);
	}
	
	/** Plays the GCM server: broadcasts its intent and runs the intent service the receiver starts. */
	private void deliverFromGcm(Intent intent, BooleanSupplier done) {
		// The broadcast reaches the receiver only when the main looper runs, and the receiver then
		// starts the service checked next.
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		// Gives up after 5000 ms of uptime; the loop keeps the main looper running so work posted
		// back to it also happens.
		long end = SystemClock.uptimeMillis() + 5000;
		while (!done.getAsBoolean() && SystemClock.uptimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
	
	private List<ShadowLog.LogItem> unityLogs() {
		// Calls to the game show up as log lines under the Unity tag, so the tests read them from
		// there.
		return ShadowLog.getLogsForTag("Unity");
	}
	
	@Test
	public void registrationAnswerSendsTokenToTheGame() {
		RegisterActivity.Register("4815162342");
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("4815162342", register.getStringExtra("sender"));
		// The register request alone must not send anything to the game.
		assertTrue(unityLogs().isEmpty());
		
		deliverFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-42"),
				() -> !unityLogs().isEmpty());
		assertEquals("TokenHolder.ListenForToken(token-42)", unityLogs().get(0).msg);
	}
	
	@Test
	public void storedRegistrationIdIsSentAtOnce() {
		deliverFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-7"),
				() -> !unityLogs().isEmpty());
		// Clearing the log makes sure the message checked next comes from this Register and not
		// from the delivery above.
		ShadowLog.clear();
		RegisterActivity.Register("4815162342");
		// No REGISTER service is started this time: the token already received is sent instead.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("TokenHolder.ListenForToken(token-7)", unityLogs().get(0).msg);
	}
	
	@Test
	public void messageNotificationOpensTheMessageScreen() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		deliverFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Message", "Fight night at 8").putExtra("Title", "Pixo"),
				() -> shadowOf(notifications).size() > 0);
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Pixo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Fight night at 8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MessageReceivedActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Fight night at 8", tap.getStringExtra("message"));
		assertEquals("Pixo", tap.getStringExtra("title"));
	}
	
	@Test
	public void errorAnswerReachesOnError() {
		deliverFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"),
				() -> !ShadowLog.getLogsForTag("GCM").isEmpty());
		assertEquals("Error! SERVICE_NOT_AVAILABLE", ShadowLog.getLogsForTag("GCM").get(0).msg);
		// An error answer sends no token to the game.
		assertTrue(unityLogs().isEmpty());
	}
}
