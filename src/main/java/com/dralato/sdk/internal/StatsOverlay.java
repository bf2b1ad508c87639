/*
 * Shows an HTML stats overlay in a WebView laid over the current activity, driven by the state
 * kept in overlayState. When the device connects, getOverlayFromGP requests the page, turns it
 * into a percent-encoded data: URL with scale and icon placeholders filled in, and loads it at a
 * width taken from the reply. onPageFinished then marks it ReadyToOpen and opens it if showOverlay
 * was called during the download. Requests start on the PrimaryThread queue while view work is
 * posted to the Android main thread, and the page calls back through a JavaScript bridge named
 * AndroidFunction.
 */
package com.dralato.sdk.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dralato.sdk.device.BGDeviceDelegate;
import com.dralato.sdk.device.BGDeviceInterfaceClient;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class StatsOverlay {

  /**
   * Forward path is Nothing, Downloading, ReadyToOpen, Opening, Opened; hiding goes Closing and
   * back to ReadyToOpen, not Nothing, so the loaded page is reused. Only a failed download returns
   * to Nothing, which is the one state getOverlayFromGP starts from.
   */
  public enum BGStatsOverlayState {
    Closing,
    Nothing,
    Downloading,
    ReadyToOpen,
    Opening,
    Opened
  }

  /**
   * Created lazily by get() and then reused.
   */
  static StatsOverlay instance = null;
  BGStatsOverlayState overlayState = BGStatsOverlayState.Nothing;
  WebView webView;
  RelativeLayout layout;
  /**
   * Set by showOverlay while Downloading, consumed in onPageFinished, and cleared by every
   * hideOverlay call.
   */
  boolean openPending;
  /**
   * Non-null only while the HTML request is in flight; onComplete resets it and hideOverlay
   * cancels it.
   */
  GojiClientRequest loadRequest;
  JSONObject overlayData;

  public StatsOverlay() {

    // Whenever publicUserInfo changes, the page is sent the new info, or the overlay is hidden if
    // it became null.
    Observers.Observe(GojiState.class, null, "publicUserInfo", new Runnable() {
      @Override
      public void run() {
        StatsOverlay.this.updatePublicUserInfo();
      }
    });

    // A disconnect hides the overlay; a connect starts a download, which is ignored unless the
    // state is Nothing.
    BGDeviceInterfaceClient.registerDelegate(new BGDeviceDelegate() {
      public void onConnection(boolean bIsConnected, String peripheralHWAddress) {
        if (!bIsConnected) {
          Log.v("BG", "Goji Play has disconnected, so closing overlay");
          StatsOverlay.this.hideOverlay();
        } else {
          StatsOverlay.this.getOverlayFromGP();
        }
      }
    });

    // Create the WebView, and update any layouts
    activityChanged();
  }

  static public StatsOverlay get() {
    if (instance == null) {
      instance = new StatsOverlay();
    }
    return instance;
  }

  public boolean isShowingOverlay() {
    return overlayState == BGStatsOverlayState.Opening || overlayState == BGStatsOverlayState.Opened;
  }

  /**
   * Must run on the primary thread; the view work itself is posted to the Android main thread. The
   * WebView is created once and reattached to a new full-screen layout on each activity. With no
   * activity, layout stays null and the WebView is left detached.
   */
  public void activityChanged() {
    PrimaryThread.assertInPrimaryThread();
    PrimaryThread.runInAndroidThread(new Runnable() {
      @Override
      public void run() {
        // Create a WebView if one doesn't already exist
        if (webView == null) {
          webView = new WebView(GojiState.getContext());

          // We'll be moving it, so make sure it starts off invisible.
          webView.setVisibility(View.GONE);
        }

        // If a layout is already being used, then remove the webView from its parent so it can be moved.
        if (layout != null){

          // The cast holds because the only place the WebView is added to a parent is
          // layout.addView below.
          if (webView.getParent() != null) {
            RelativeLayout oldParent = (RelativeLayout) webView.getParent();
            oldParent.removeView(webView);
          }

          // Forget about the layout, since it's tied to the old activity.
          layout = null;
        }

        // Create a layout that fills the screen, and add the webView to it.  Then show it in the
        // app view.
        if (GojiState.getActivity() != null) {
          layout = new RelativeLayout(GojiState.getContext());

          Activity container = GojiState.getActivity();
          container.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
          layout.addView(webView);

          // The bridge name AndroidFunction must match the name used in the catch block that
          // callJavaScript builds.
          webView.getSettings().setJavaScriptEnabled(true);
          webView.addJavascriptInterface(new WebViewInterface(), "AndroidFunction");
          webView.setWebViewClient(webViewClient);
          webView.setScrollContainer(false);
          webView.setVerticalScrollBarEnabled(false);
          webView.getSettings().setLoadWithOverviewMode(true);
          webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
          webView.getSettings().setUseWideViewPort(true);
          webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
          webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
          webView.getSettings().setSupportZoom(false);
        }
      }
    });
  }

  public void getOverlayFromGP() {
    // A second connection during a download, or after the page is loaded, does nothing.
    if (overlayState != BGStatsOverlayState.Nothing) {
      return;
    }
    setOverlayState(BGStatsOverlayState.Downloading);
    Log.v("BG", "Downloading HTML from GP");
    PrimaryThread.assertInPrimaryThread();
    if (loadRequest != null)
      throw new RuntimeException("Expected loadRequest == null");

    // The request object is kept in loadRequest so hideOverlay can cancel it.
    loadRequest = new GojiClientRequest(JS.obj("cmd", "overlay/get-html",
                                               "drop_if_disconnected", true)) {
      public void onComplete(JSONObject payload) {
        loadRequest = null;

        // A failure with code "aborted" leaves the state as it is; any other failure goes back to
        // Nothing so the next connection retries.
        if (!payload.getBoolean("success")) {
          if(!"aborted".equals(payload.getString("code"))){
            setOverlayState(BGStatsOverlayState.Nothing);
            Log.v("BG", "Error in request: " + payload.getString("reason"));
          }

        } else {
          // A reply that arrives after the state has moved on is logged and dropped.
          if (overlayState != BGStatsOverlayState.Downloading) {
            Log.v("BG", "loadOverlay: expected Downloading state, but we're in " + overlayState);
          } else {

            overlayData = payload;

            // Get the HTML, and set the width
            String htmlCode = null;
            try {
              // URLEncoder form-encodes, turning a space into "+", which a data: URL would not
              // decode back; "a b" becomes "a+b" and then "a%20b". A literal plus is already
              // encoded as %2B, so the replace never touches it.
              htmlCode = "data:text/html,"
                         + URLEncoder.encode(payload.getString("html", ""), "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
              throw new RuntimeException(e);
            }

            // The placeholders can be replaced after encoding because URLEncoder leaves "*"
            // unencoded, so "**SCALE**" survives intact.
            if (!isTablet()) {
              htmlCode = htmlCode.replace("**SCALE**", ".4");
              htmlCode = htmlCode.replace("**ICON_SIZE**", "72px");
            } else {
              htmlCode = htmlCode.replace("**SCALE**", ".5");
              htmlCode = htmlCode.replace("**ICON_SIZE**", "64px");
            }

            // Without the keys in the reply, a landscape screen gets 300 and a portrait screen
            // 250; the value is used as a pixel width in displayWebView.
            int width = payload.getInt("width_landscape",300);

            if( GojiState.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
              width = payload.getInt("width_portrait",250);
            }
            Log.v("BG", "Device width is " + width);
            loadURL(htmlCode, width);
          }
        }
      }
    };
  }

  /**
   * When the state is not ReadyToOpen, the open is only remembered during Downloading; from any
   * other state it is dropped. Opening also requires a logged-in user.
   */
  public void showOverlay() {
    if (overlayState != BGStatsOverlayState.ReadyToOpen) {
      Log.v("BG", "The stats overlay isn't ready yet.  The stats overlay will open once it finishes loading.");
      if (overlayState == BGStatsOverlayState.Downloading) {
        // Open the overlay once the page has finished loading.
        openPending = true;
      }
    } else if (GojiState.getPublicUserInfo() == null) {
      Log.v("BG", "Attempt to open the stats overlay but there is no user logged in so not opening");
    } else {
      Log.v("BG", "publicUserInfo is " + GojiState.getPublicUserInfo().toString());
      Log.v("BG", "Opening stats overlay");

      setOverlayState(BGStatsOverlayState.Opening);

      PrimaryThread.runInAndroidThread(new Runnable() {
        @Override
        public void run() {
          // The state is checked again because a hide may run between posting this and its
          // execution.
          if (overlayState == BGStatsOverlayState.Opening) {
            webView.setVisibility(View.VISIBLE);

            Log.v("BG", "Stats overlay is fully open");
            setOverlayState(BGStatsOverlayState.Opened);
          }
        }
      });
    }
  }

  /**
   * Must run on the primary thread. Only Opened can be hidden; a call during Opening just cancels
   * a pending open.
   */
  public void hideOverlay() {
    PrimaryThread.assertInPrimaryThread();
    openPending = false;
    if (overlayState != BGStatsOverlayState.Opened) {
      Log.v("BG", "Trying to hide overlay, but we're not open right now");
    } else {
      Log.v("BG", "Moving from state " + overlayState + " to Hiding");
      setOverlayState(BGStatsOverlayState.Closing);

      // If a request is still running, then cancel it
      if (loadRequest != null) {
        loadRequest.CancelWithCompletion();
      }


      if (layout != null && webView != null) {
        PrimaryThread.runInAndroidThread(new Runnable() {
          @Override
          public void run() {
            if (overlayState == BGStatsOverlayState.Closing) {
              webView.setVisibility(View.GONE);
              Log.v("BG", "Stats overlay is fully closed");
              setOverlayState(BGStatsOverlayState.ReadyToOpen);
            }
          }
        });
      } else {
        Log.v("BG", "Either layout or webview has already been destroyed, so no reason to remove");
      }
    }
  }

  /**
   * Observers are notified on every call, even when the new state equals the old one.
   */
  private void setOverlayState(BGStatsOverlayState newBGStatsOverlayState) {
    Log.v("BG", "Notifiying listeners that the Stats overlay state has changed");
    overlayState = newBGStatsOverlayState;
    Observers.Notify(this, "isShowingOverlay");
  }

  /**
   * Screen size classes large and above count as tablets.
   */
  private boolean isTablet() {
    return (GojiState.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
           >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * The page calls these methods through the AndroidFunction bridge. Hide requests are queued with
   * PrimaryThread.run because hideOverlay asserts the primary thread.
   */
  private class WebViewInterface {

    @JavascriptInterface
    public void onError(String err){
      Log.e("BG", "Error running JS method: " + err);
    }

    @JavascriptInterface
    public void webcmd(String jsonString) {
      // Every command is answered with webcmd_result carrying its command_id. Success is "false"
      // only when launching fails; unknown commands also report "true".
      final JSONObject json = JS.decode(jsonString);
      Log.v("BG", "String command from JS was --->" + json.toString());
      final String cmd = json.getString("cmd");
      final int commandID = json.getInt("command_id");
      String success = "true";

      if (cmd.equalsIgnoreCase("log"))  {
        toast(json.getString("log"));
      }
      else if (cmd.equalsIgnoreCase("close-overlay"))
      {
        PrimaryThread.run(new Runnable() {
          @Override
          public void run() {
            Log.v("BG", "Request from overlay to close itself");
            StatsOverlay.this.hideOverlay();
          }
        });
      }
      else if (cmd.equalsIgnoreCase("launch-GP"))
      {
        Log.v("BG", "Request to launch GP from app " + GojiState.getAppId());
        if (!GojiState.getAppId().equalsIgnoreCase("GOJI_PLAY_APP_ID")) {
          Intent intent = new Intent("com.dralato.mygoji");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          try {
            GojiState.getContext().startActivity(intent);
          } catch (ActivityNotFoundException e) {
            Log.v("BG", "No activity found to launch GP");
            success = "false";
          }
        } else {
          Log.v("BG", "Request to launch GP but we're already in GP");
        }
      }

      // The JSON text is inserted unquoted, so the page receives an object literal.
      callJavaScript("webcmd_result", JS.obj(
          "command_id", commandID,
          "success", success).toString());
    }

    @JavascriptInterface
    public void closeOverlay () {
      toast("Closing the overlay");
      PrimaryThread.run(new Runnable() {
        @Override
        public void run() {
          hideOverlay();
        }
      });
    }

    @JavascriptInterface
    public void launchGP () {
      toast("Request to launch GP");
    }

    // The page calls in on the WebView's bridge thread; a Toast needs the main thread.
    private void toast(final String text) {
      PrimaryThread.runInAndroidThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(GojiState.getContext(), text, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  /**
   * Only String parameters are written, unquoted, while a comma is still added after every
   * parameter but the last. For example, ("f", "a", 5) yields "f(a,)". Any exception thrown by the
   * call is passed to AndroidFunction.onError.
   */
  private void callJavaScript(String methodName, Object... params) {
    final StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("javascript:try{");
    stringBuilder.append(methodName);
    stringBuilder.append("(");
    for (int i = 0; i < params.length; i++) {
      Object param = params[i];
      if (param instanceof String) {
        stringBuilder.append(param);
      }
      if (i < params.length - 1)
        stringBuilder.append(",");
    }
    stringBuilder.append(")}catch(error){AndroidFunction.onError(error.message);}");

    // Loading is posted to the WebView's own thread, so this can be called from the primary
    // thread.
    webView.post(new Runnable() {
              @Override
              public void run() {
                webView.loadUrl(stringBuilder.toString());
              }});
  }

  final WebViewClient webViewClient = new WebViewClient() {
    // Returning true keeps the WebView from loading the URL itself. A null URL is swallowed, and a
    // URL starting with "data:" in any letter case loads in place. Any other URL is handed to an
    // ACTION_VIEW activity, and if none exists it is just logged.
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      // Keep the overlay's own content in the WebView; open any other link outside of it.
      if (url == null) {
        return true;
      }
      if (url.regionMatches(true, 0, "data:", 0, 5)) {
        return false;
      }
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Log.v("BG", "No activity found to open " + url);
      }
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      if (webView != null) {
        PrimaryThread.run(new Runnable() {
          @Override
          public void run() {
            Log.v("BG", "webView: didFinishLoad");
            setOverlayState(BGStatsOverlayState.ReadyToOpen);

            updatePublicUserInfo();

            if (openPending) {
              Log.v("BG", "There was a pending open request, so show the layout now");
              showOverlay();
            }
          }
        });
      }
    }

  };

  /**
   * Posted because displayWebView asserts the Android main thread.
   */
  private void loadURL(final String url, final int width) {
    PrimaryThread.runInAndroidThread(new Runnable() {
      @Override
      public void run() {
        displayWebView(width, url);
      }
    });
  }

  /**
   * Must run on the primary thread; does nothing until the WebView exists.
   */
  public void updatePublicUserInfo() {
    PrimaryThread.assertInPrimaryThread();
    if (webView != null) {
      JSONObject publicInfo = GojiState.getPublicUserInfo();
      if (publicInfo != null) {
        callJavaScript("updatePublicUserInfo", publicInfo.toString());
      } else {
        Log.v("BG", "Public user info is null so close stats overlay");
        hideOverlay();
      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void displayWebView(int width, final String url) {

    // Must run on the Android main thread.
    PrimaryThread.assertInMainThread();
    // Get the screen size
    WindowManager wm = (WindowManager) GojiState.getContext().getSystemService(
        Context.WINDOW_SERVICE);

    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    // The cast relies on the WebView having been added to the RelativeLayout in activityChanged;
    // pinning it to both top and bottom plus the full display height makes it span the screen
    // vertically.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    layoutParams.width = width;
    layoutParams.height = size.y;
    webView.setLayoutParams(layoutParams);
    webView.setFitsSystemWindows(true);

    Log.v("BG", "request to service for html was successful, now pre loading stats overlay");
    webView.loadUrl(url);
  }
}
