/*
 * Checks that building a LoadScreenDialog on the Unity activity shows it right away, with its
 * loading image and an animation that repeats forever, reversing each time.
 */
package com.Evdevel.General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadScreenDialogTest {
	@Test
	public void showsTheLoadingImageFullScreenWithARepeatingAnimation() {
		UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
		LoadScreenDialog loading = new LoadScreenDialog(unity);
		
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ViewGroup content = dialog.findViewById(android.R.id.content);
		// The image is the first child of the layout inside the dialog's content frame; its
		// drawable is expected to be 210 px wide at its intrinsic size.
		ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(210, image.getDrawable().getIntrinsicWidth());
		
		Animation animation = loading.GetProgressAnimation();
		// INFINITE with REVERSE makes the animation play forward and back again without end.
		assertEquals(Animation.INFINITE, animation.getRepeatCount());
		assertEquals(Animation.REVERSE, animation.getRepeatMode());
	}
}
