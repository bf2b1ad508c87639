/*
 * Runs the game's plug-in calls end to end under Robolectric in one test and prints each result
 * rather than asserting it. run drives the steps in order: alarm, GCM registration and message,
 * message screen, camera, photo picker, old picker and loading dialog. It then hands the Unity
 * activity to runSdk for the SDK part. Every step reads its result from the same shared places:
 * the newest log entry under tag Unity, the notification with id 0, and Robolectric's record of
 * started services and activities. Later steps build on what earlier ones left, e.g. the message
 * screen is opened from the notification the GCM message posted.
 */
package com.dralato.pixo.bgboxing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.Evdevel.General.CameraPreview;
import com.Evdevel.General.CameraPreviewTest;
import com.Evdevel.General.LoadScreenDialog;
import com.Evdevel.General.PhotoPicker;
import com.Evdevel.General.PhotoPicker_old;
import com.Evdevel.General.Preview;
import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.BG;
import com.dralato.sdk.BGUserDelegate;
import com.dralato.sdk.device.BGDeviceDelegate;
import com.dralato.sdk.device.BGDeviceInterfaceClient;
import com.dralato.sdk.internal.GojiHost;
import com.dralato.sdk.internal.util.JS;
import com.evdevel.AndroidAlarm.AndroidAlarmService;
import com.evdevel.AndroidAlarm.MyAlarmService;
import com.evdevel.GCMRegister.GCMIntentService;
import com.evdevel.GCMRegister.RegisterActivity;
import com.evdevel.Register.MessageReceivedActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The example the README starts: under Robolectric it launches the Unity activity and
 * calls the plug-ins as the game's scripts would, plays the hosts' parts (the alarm, the
 * GCM server, the camera, the gallery) and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPreviewTest.PictureCamera.class) // plays the camera: its picture is a real JPEG
public class PixoExample {
	/**
	 * The Robolectric application, set at the start of run; the helpers read its services, so they
	 * can only be called after that.
	 */
	Application app;
	
	/**
	 * Results go to standard output; nothing in this example is asserted.
	 */
	static void print(String line) {
		System.out.println(line);
	}
	
	/**
	 * Entries under tag Unity pile up across steps, so a step that logs nothing reports the
	 * previous step's message; "(none)" only appears before anything was logged.
	 */
	String lastUnityMessage() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.isEmpty() ? "(none)" : logs.get(logs.size() - 1).msg;
	}
	
	/**
	 * Formats the notification with id 0 as "title: text"; the result is not checked for null, so
	 * call this only after a step that posts a notification.
	 */
	String notificationText() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}
	
	/** Plays the GCM server: its intent goes by broadcast to the receiver, which starts the intent service. */
	void fromGcm(Intent intent) throws InterruptedException {
		// Broadcast first: the receiver only asks for the intent service to be started, and
		// Robolectric records that request instead of running the service.
		app.sendBroadcast(intent);
		// Delivers the queued broadcast so the receiver has recorded its service start before it
		// is read.
		ShadowLooper.idleMainLooper();
		// Builds the intent service from the start request the receiver recorded and runs one
		// start command by hand; getNextStartedService also takes that request off the recorded
		// list.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// A fixed pause before the main looper runs again, so this step waits on time rather than
		// on a completion signal.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}
	
	/**
	 * Returns a blank width by height ARGB bitmap encoded as JPEG at quality 90.
	 */
	static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
	
	/**
	 * Writes an 800x600 JPEG named name into dir, creating dir and its parents first.
	 */
	static void writeJpeg(File dir, String name) throws IOException {
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(jpeg(800, 600));
		out.close();
	}
	
	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The activity set up here is passed to the plug-ins in later steps; the print shows what
		// UnityPlayer.currentActivity holds after setup.
		Activity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
		print("Unity activity: " + UnityPlayer.currentActivity);
		
		print("GetBundleID: " + RegisterActivity.GetBundleID(unity));
		
		// The next lines play the alarm going off: they take the PendingIntent of the next
		// scheduled alarm, recover the intent it wraps and start MyAlarmService with it.
		AndroidAlarmService.StartService(unity, 10, "Pixo BG Boxing", "Time for your workout");
		AlarmManager alarms = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
		Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(MyAlarmService.class, fired).create().startCommand(0, 1);
		print("Alarm fired, notification: " + notificationText());
		
		AndroidAlarmService.StartService(unity, 10, "Pixo BG Boxing", "Cancelled reminder");
		// The printed count of scheduled alarms shows whether CancelService removed the reminder
		// just set.
		AndroidAlarmService.CancelService();
		print("After CancelService, alarms scheduled: " + shadowOf(alarms).getScheduledAlarms().size());
		
		// Installs a package info named com.google.android.gsf in the shadow package manager, so
		// that package is found when Register runs.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		// Register's request goes out as a started service; reading its action on the next line
		// also takes it off the list, so fromGcm later gets the receiver's request.
		RegisterActivity.Register("4815162342");
		print("Register asked GCM: " + shadowOf(app).getNextStartedService().getAction());
		// Plays GCM's reply carrying a registration id; the game's reaction is read from the Unity
		// log.
		fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "example-token"));
		print("Game received: " + lastUnityMessage());
		
		// A push message with Message and Title extras; its result is read from the notification
		// it posts.
		fromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Message", "Fight night at 8").putExtra("Title", "Pixo"));
		print("GCM message, notification: " + notificationText());
		
		// Recovers the intent behind the notification's content PendingIntent and starts
		// MessageReceivedActivity with it, as a tap would.
		Intent tap = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent).getSavedIntent();
		MessageReceivedActivity message = Robolectric.buildActivity(MessageReceivedActivity.class, tap).setup().get();
		// Walks the view tree by position: content frame, its first child, then that view's first
		// child, whose first two children are read as TextViews; a layout change in
		// MessageReceivedActivity breaks these indices or casts.
		ViewGroup texts = (ViewGroup) ((ViewGroup) ((ViewGroup) message.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		print("Message screen shows: " + ((android.widget.TextView) texts.getChildAt(0)).getText() + " / " + ((android.widget.TextView) texts.getChildAt(1)).getText());
		
		// Robolectric never creates the SurfaceView's surface, so surfaceCreated is called on each
		// registered callback by hand; Preview then opens the camera, which this class's @Config
		// shadows with PictureCamera.
		CameraPreview camera = Robolectric.setupActivity(CameraPreview.class);
		Preview preview = (Preview) ((ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		((ViewGroup) preview.getParent()).getChildAt(1).performClick();
		print("Camera: " + lastUnityMessage());
		
		// Three JPEGs for the picker, one in DCIM and two in Pictures.
		writeJpeg(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ring.jpg");
		writeJpeg(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gloves.jpg");
		writeJpeg(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "belt.jpg");
		PhotoPicker picker = Robolectric.setupActivity(PhotoPicker.class);
		// Ids are looked up by resource name; getIdentifier gives 0 for an unknown name, and
		// findViewById then returns null.
		ViewGroup bucket = picker.findViewById(picker.getResources().getIdentifier("photopicker_imagebucket", "id", app.getPackageName()));
		View next = picker.findViewById(picker.getResources().getIdentifier("photopicker_next", "id", app.getPackageName()));
		print("Picker page 1: " + bucket.getChildCount() + " pictures, Next " + (next.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		// After Next, the same bucket and Next views are read again to show the second page.
		next.performClick();
		print("Picker page 2: " + bucket.getChildCount() + " pictures, Next " + (next.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		// Tapping the first thumbnail on the page shown saves that picture; the Unity log reports
		// it.
		bucket.getChildAt(0).performClick();
		print("Picked: " + lastUnityMessage());
		
		// PhotoPicker_old starts a gallery request when it is created; peek reads that request
		// without removing it, so getNext on the next line finds the same one.
		PhotoPicker_old oldPicker = Robolectric.setupActivity(PhotoPicker_old.class);
		print("Old picker asked the gallery: " + shadowOf(oldPicker).peekNextStartedActivityForResult().intent);
		// Answers the request with RESULT_CANCELED and no data, as if the user backed out of the
		// gallery.
		shadowOf(oldPicker).receiveResult(shadowOf(oldPicker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		print("Old picker's cancelled pick, finishing: " + oldPicker.isFinishing());
		
		// The constructor alone puts the dialog on screen, so it is fetched through
		// ShadowDialog.getLatestDialog.
		LoadScreenDialog loading = new LoadScreenDialog(unity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		print("Loading screen showing: " + dialog.isShowing() + ", animation repeats: " + loading.GetProgressAnimation().getRepeatCount());
		
		// Runs last because it reuses the Unity activity and app from above.
		runSdk(unity);
	}
	
	/** The game's use of the Goji SDK; GojiHost plays the Goji Play app. */
	void runSdk(Activity unity) {
		// The returned service is read later for the handshake it got and for what the SDK sent
		// it.
		GojiPlayService gojiPlay = GojiHost.installGojiPlay();
		BG.init(app);
		// Both delegates only print, so the output below shows which pushes reached the game and
		// in what order.
		BG.registerDelegate(new BGUserDelegate() {
			public void bgUserUpdated() {
				print("Game: user updated, " + BG.loginState() + " " + BG.bgUserInfo().screenName);
			}
		});
		BGDeviceInterfaceClient.registerDelegate(new BGDeviceDelegate() {
			public void onConnection(boolean connected, String uuid) { print("Game: controller connected " + connected); }
			public void onButton(boolean pressed, int index) { print("Game: button " + index + (pressed ? " pressed" : " released")); }
			public void onStep(float intensity) { print("Game: step"); }
			public void onIntensity(int intensity) { print("Game: intensity " + intensity); }
			public void onVelocity(float velocity) { print("Game: velocity " + velocity); }
		});
		BG.setCurrentActivity(unity);
		// Each print here follows a GojiHost.settle, which the reads rely on to see what the
		// preceding calls caused.
		GojiHost.settle();
		print("Connected to Goji Play as app " + gojiPlay.handshake.getString("bgAppId") + ", login state " + BG.loginState());
		// The left d-pad setting is read back as the message the service got under
		// service/set-client-params.
		BG.setEnableLeftDpad(true);
		GojiHost.settle();
		print("Goji Play received: " + GojiHost.sent(gojiPlay, "service/set-client-params"));
		
		// Pushes, in order, the user state, a left controller connection, a press of button 1, a
		// step, intensity 6 and velocity 3.5; the getters printed next show what
		// BGDeviceInterfaceClient kept.
		gojiPlay.push(JS.obj("cmd", "client/set-state", "state", JS.obj("publicUserInfo",
				JS.obj("username", "Rocky", "user_id", "u-17", "locale_code", "en_US", "machine_type", "elliptical"))));
		gojiPlay.push(JS.obj("cmd", "device/connection", "connected-left", true));
		gojiPlay.push(JS.obj("cmd", "device/button", "button", 1, "pressed", true));
		gojiPlay.push(JS.obj("cmd", "device/step"));
		gojiPlay.push(JS.obj("cmd", "device/intensity", "intensity", 6));
		gojiPlay.push(JS.obj("cmd", "device/velocity", "velocity", 3.5));
		GojiHost.settle();
		print("BGDeviceInterfaceClient: button 1 " + BGDeviceInterfaceClient.getButton(1) + ", velocity " + BGDeviceInterfaceClient.getVelocity());
		print("Native core saw: " + GojiHost.nativeCalls());
		
		// The controller connected, so the stats page was fetched; the WebView's page load is played here.
		WebView web = findWebView(unity.getWindow().getDecorView());
		// Calls onPageFinished on the WebView's own client with its last loaded URL, because
		// Robolectric's WebView loads nothing and never calls it.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		GojiHost.settle();
		// showOverlay is called twice; the first is expected to open the stats overlay and the
		// second to close it, as the second print's label says.
		BG.showOverlay();
		GojiHost.settle();
		print("Stats overlay opened: " + BG.statsOverlayOpened() + ", page " + shadowOf(web).getLastLoadedUrl());
		BG.showOverlay();
		GojiHost.settle();
		print("Stats overlay opened after closing: " + BG.statsOverlayOpened());
	}
	
	/**
	 * Depth-first search that finishes each child's whole subtree before the next sibling and
	 * returns the first WebView found, or null when there is none.
	 */
	static WebView findWebView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
