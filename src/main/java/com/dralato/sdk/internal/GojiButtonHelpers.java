/*
 * Decides what to show when the user asks for the overlay: a not-supported dialog, an install
 * prompt, a login prompt, or the overlay itself. showOverlay walks these checks in order on the UI
 * thread and launches the overlay activity through the implicit action from getOverlayIntent,
 * which isMyGojiInstalled also resolves to detect the companion app. showStatsOverlay is the
 * primary-thread toggle for the in-app StatsOverlay, and it posts the login prompt to the Android
 * thread when no user info is loaded. Each dialog shown is handed to BGHelpers so it is dismissed
 * when the current activity pauses.
 */
package com.dralato.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.dralato.sdk.internal.util.BGHelpers;

public class GojiButtonHelpers {
  /**
   * Builds a fresh intent on each call, so a caller can set flags on it (as showOverlay does)
   * without affecting other callers; isMyGojiInstalled resolves this same action.
   */
  public static Intent getOverlayIntent() {
    return new Intent("com.dralato.SHOW_OVERLAY");
  }
  
  private static void showNotSupportedDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(GojiState.getActivity());
    builder.setMessage("This device is not supported by Goji Play.");
    builder.setTitle("DralaTo");
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
    // Registered after show so that pausing the activity does not leave the dialog attached to it.
    BGHelpers.dismissWhenActivityPaused(dialog, GojiState.getActivity());
  }
  
  public static void showStatsOverlay() {
    PrimaryThread.assertInPrimaryThread();
    // With no user logged in, the overlay is hidden instead of shown, and the login prompt is
    // posted to the Android thread because dialogs need it; the prompt is skipped when the app id
    // equals the fixed value checked below.
    if (GojiState.getPublicUserInfo() == null) {
      PrimaryThread.runInAndroidThread(new Runnable() {
        public void run() {
          if(!GojiState.getAppId().equalsIgnoreCase("32252362185")) {
        	showAskToLoginDialog(GojiState.getActivity());
          }
        }
      });
      StatsOverlay.get().hideOverlay();
      Log.v("BG", "Failed to show stats overlay because user was not logged in");
    } else if (StatsOverlay.get().overlayState == StatsOverlay.BGStatsOverlayState.Opening
      || StatsOverlay.get().overlayState == StatsOverlay.BGStatsOverlayState.Opened) {
      // An overlay that is opening or already open gets closed, so repeated calls toggle it.
      Log.v("BG", "Request to hide the overlay");
      StatsOverlay.get().hideOverlay();
    } else {
      Log.v("BG", "Request to show the overlay");
      StatsOverlay.get().showOverlay();
    }
  }
  
  private static void showBasicAskToInstallDialog() {
    // Returns quietly on unsupported devices; showOverlay shows the not-supported dialog before it
    // reaches the install path.
    if (!BGHelpers.systemSupported()) {
      Log.e("BG", "showBasicAskToInstallDialog: unsupported device");
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(GojiState.getActivity());
    builder.setMessage("Please install the app to use Goji Play.");
    builder.setTitle("DralaTo");
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        return;
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
    BGHelpers.dismissWhenActivityPaused(dialog, GojiState.getActivity());
  }
  
  private static void showAskToInstallDialog(Activity activity) {
    if (!BGHelpers.systemSupported()) {
      Log.e("BG", "showAskToInstallDialog: unsupported device");
      return;
    }
    // Tries the richer popup first; if didShow reports that it never appeared, falls back to the
    // plain AlertDialog.
    GojiPopup popup = new GojiPopup(activity);
    popup.show();
    if (!popup.didShow()) {
      showBasicAskToInstallDialog();
    } else {
      BGHelpers.dismissWhenActivityPaused(popup, GojiState.getActivity());
    }
  }
  
  private static void showAskToLoginDialog(final Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage("Log into Goji Play?");
    builder.setTitle("DralaTo");
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        Intent launchIntent = new Intent("com.dralato.mygoji");
        launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Starts the login activity only if some app resolves the action; otherwise OK just closes
        // the dialog.
        if (launchIntent.resolveActivity(activity.getPackageManager()) != null)
          activity.startActivity(launchIntent);
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
    BGHelpers.dismissWhenActivityPaused(dialog, GojiState.getActivity());
  }
  
  public static boolean isMyGojiInstalled(Context ctx) {
    Intent overlayIntent = getOverlayIntent();
    // Flags of 0 let any activity matching the action count, not only those in the default
    // category.
    ResolveInfo resolveInfo = ctx.getPackageManager().resolveActivity(overlayIntent, 0);
    return resolveInfo != null;
  }
  
  /**
   * Opens a store page for the companion app; startActivity throws ActivityNotFoundException if
   * nothing handles the view intent.
   */
  static void showAppOnAmazon(Context ctx) {
    Intent intent = new Intent(Intent.ACTION_VIEW, 
                               Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dralato.mygoji"
                                         + "&ref=mas_pm_mygoji"));
    ctx.startActivity(intent);
  }
  
  public static void showOverlay(final Activity activity) {
    // Callers must already be on the main thread; the checks below run in order, so the first one
    // that fails chooses the prompt.
    if (Looper.getMainLooper() != Looper.myLooper())
      throw new IllegalStateException("This function must be called in the UI thread.");
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (!BGHelpers.systemSupported()) {
          Log.e("BG", "This device is not supported by Goji Play.");
          GojiButtonHelpers.showNotSupportedDialog();
        } else if (!GojiButtonHelpers.isMyGojiInstalled(activity)) {
          Log.v("BG", "The Goji Play app isn't installed.");
          GojiButtonHelpers.showAskToInstallDialog(activity);
        } else if (GojiState.getPublicUserInfo() == null) {
          GojiButtonHelpers.showAskToLoginDialog(activity);
        } else {
          Intent intent = GojiButtonHelpers.getOverlayIntent();
          // NEW_TASK lets the overlay start in its own task, and NO_HISTORY drops it from the back
          // stack once the user leaves it.
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(intent);
        }
      }
    });
  }
}
