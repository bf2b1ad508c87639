/*
 * Checks MessageReceivedActivity's screen, built from the title and message extras: a group of
 * texts with the icon, then Launch and Exit buttons. open creates and fully starts the activity
 * with an intent, and screen returns its content view, whose children are reached by index, so the
 * tests depend on that order of views. Launch gives the Unity activity back its earlier
 * orientation, Exit moves the game's task to the back, and both finish the message screen.
 */
package com.evdevel.Register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MessageReceivedActivityTest {
	
	private MessageReceivedActivity open(Intent intent) {
		return Robolectric.buildActivity(MessageReceivedActivity.class, intent).setup().get();
	}
	
	private Intent message(String title, String message) {
		return new Intent(RuntimeEnvironment.getApplication(), MessageReceivedActivity.class)
				.putExtra("title", title).putExtra("message", message);
	}
	
	private ViewGroup screen(MessageReceivedActivity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}
	
	@Test
	@Config(qualifiers = "land")
	public void showsTitleMessageIconAndLaunchRestoresOrientation() {
		// In landscape the Unity activity asks for SENSOR_LANDSCAPE; opening the message switches
		// it to portrait, and Launch must bring SENSOR_LANDSCAPE back.
		UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
		unity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		MessageReceivedActivity activity = open(message("Pixo", "Round two starts now"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, unity.getRequestedOrientation());
		
		// Child 0 holds the title, message and icon in that order, and child 1 holds Launch then
		// Exit.
		ViewGroup root = (ViewGroup) screen(activity).getChildAt(0);
		ViewGroup texts = (ViewGroup) root.getChildAt(0);
		assertEquals("Pixo", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("Round two starts now", ((TextView) texts.getChildAt(1)).getText().toString());
		assertNotNull(((ImageView) texts.getChildAt(2)).getDrawable());
		ViewGroup buttons = (ViewGroup) root.getChildAt(1);
		Button launch = (Button) buttons.getChildAt(0);
		assertEquals("Launch", launch.getText().toString());
		assertEquals("Exit", ((Button) buttons.getChildAt(1)).getText().toString());
		
		// Launch is expected both to restore the saved orientation and to finish the message
		// screen.
		launch.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, unity.getRequestedOrientation());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void exitMovesTheGameToTheBack() {
		UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
		MessageReceivedActivity activity = open(message("Pixo", "See you tomorrow"));
		ViewGroup buttons = (ViewGroup) ((ViewGroup) screen(activity).getChildAt(0)).getChildAt(1);
		buttons.getChildAt(1).performClick();
		assertTrue(shadowOf(unity).isTaskMovedToBack());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void noOrEmptyMessageShowsNothing() {
		Robolectric.setupActivity(UnityPlayerActivity.class);
		// An empty message and a missing message both leave the content view with no children.
		assertEquals(0, screen(open(message("Pixo", ""))).getChildCount());
		assertEquals(0, screen(open(new Intent(RuntimeEnvironment.getApplication(), MessageReceivedActivity.class))).getChildCount());
	}
}
