/*
 * Shows a downloaded HTML bundle in a WebView inside a borderless dialog, and relays commands
 * between the page and Java. The static show creates the shared ZipDownloader once. The instance
 * show then picks the current bundle directory and only then displays the dialog, whose onCreate
 * reads that directory's config.json and loads its index.html. The page sends commands as "bg:"
 * requests, which are intercepted and handled on PrimaryThread. Replies go back by calling the
 * page's dispatchFunction, and the caller blocks on a lock and condition until the page posts a
 * result with the matching serial through the "BG" JavaScript interface.
 */
package com.dralato.sdk.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class GojiPopup extends Dialog {
    /**
     * Directory of the bundle being shown, set by show() before the dialog is displayed; onCreate
     * builds every file path from it, and null means no bundle was available.
     */
    String bannerPath;
    /**
     * Shared by all popups and created lazily by init() under the folder name "sdk-popup".
     */
    static ZipDownloader downloader;

    FrameLayout layout;
    WebView web;

    public GojiPopup(Context context) {
        super(context);
    }

    /**
     * Needs GojiState.setContext to have run first, since GojiState.getContext() throws an
     * IllegalStateException otherwise.
     */
    public static void init() {
        if (downloader == null) {
            downloader = new ZipDownloader(GojiState.getContext(), "sdk-popup");
        }
    }

    public static void show(Activity activity) {
        init();
        GojiPopup popup = new GojiPopup(activity);
        popup.show();
    }

    /**
     * True once show() found a bundle path, even if onCreate later failed to read its config.
     */
    public boolean didShow() {
        return bannerPath != null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, which runs
        // further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        layout = new FrameLayout(getContext());
        layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        JSONObject config = BGHelpers.loadJsonFromFile(getContext(), this.bannerPath + "/" + "config.json");
        // Returning here skips setContentView and the WebView, so the dialog opens with no
        // content.
        if (config == null) {
            Log.e("BG", "Couldn't load popup config.json.");
            return;
        }
        String deviceIdentifier;
        // Picks the config section by device model: "KFTT" reads config["FireHD7"], "KFJWI" reads
        // config["FireHD9"], and any other model reads config["DefaultAndroid"].
        if (Build.MODEL.equals("KFTT"))
            deviceIdentifier="FireHD7";
        else if (Build.MODEL.equals("KFJWI"))
            deviceIdentifier="FireHD9";
        else
            deviceIdentifier="DefaultAndroid";
        JSONObject deviceConfig = config.getJSONObjectOrEmpty(deviceIdentifier);

        // Width and height are in pixels and default to 500 each when the device section lacks
        // them.
        int width = deviceConfig.getInt("width", 500);
        int height = deviceConfig.getInt("height", 500);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        this.setContentView(layout, params);

        this.web = new WebView(getContext());
        this.web.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        layout.addView(this.web);
        layout.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setSupportZoom(false);
        // Exposes javascriptInterface to the page as window.BG, the channel through which the page
        // posts function results.
        web.addJavascriptInterface(javascriptInterface, "BG");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            web.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        web.setWebChromeClient(new WebChromeClient() {
            // Routes page console output to Log by level; returning true marks the message as
            // handled.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                switch (cm.messageLevel()) {
                    case DEBUG:
                        Log.d("BG", cm.message());
                        break;
                    case ERROR:
                        Log.e("BG", cm.message());
                        break;
                    case WARNING:
                        Log.w("BG", cm.message());
                        break;
                    default:
                        Log.i("BG", cm.message());
                        break;
                }
                return true;
            }
        });
        File siteFile = BGHelpers.getFile(getContext(), this.bannerPath + "/" + "index.html");
        web.loadUrl("file://" + siteFile.getAbsolutePath());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                finishedLoading();
            }

            // Lets the WebView handle "bg:" navigations itself, and hands every other URL to an
            // ACTION_VIEW intent while cancelling the navigation in the WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                Uri url = Uri.parse(urlString);
                if (url.getScheme().equals("bg")) {
                    return false;
                }
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(url);
                getContext().startActivity(intent);
                return true;
            }

            // A null return lets the WebView load non-"bg:" requests normally. A "bg:" request is
            // queued for PrimaryThread and answered at once with an empty text/plain body, so the
            // page never waits on the command.
            public WebResourceResponse shouldInterceptRequest(final WebView view, String urlString) {
                final Uri url = Uri.parse(urlString);
                if (!url.getScheme().equals("bg")) {
                    return null;
                }
                PrimaryThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // The scheme-specific part is the JSON command, for example
                        // "bg:{\"webcmd\":\"close-overlay\",\"command_id\":7}" yields the object
                        // text after "bg:".
                        handleViewRequest(view, url.getSchemeSpecificPart());
                    }
                });
                try {
                    ByteArrayInputStream data = new ByteArrayInputStream("".getBytes("UTF-8"));
                    return new WebResourceResponse("text/plain", "UTF-8", data);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Builds a webcmd_result reply and marks it failed when runCommandFromPage returns an error.
     * With command_id 7 and webcmd "foo", the reply is success false, reason
     * "unknown-webview-command foo", code "webcmd-failed". When skip_result is set, no reply is
     * sent.
     */
    void handleViewRequest(WebView view, String data) {
        JSONObject arg = JS.decode(data);
        int command_id = arg.getInt("command_id");
        JSONObject result = JS.obj("function_name", "webcmd_result", "command_id", command_id, "success", true);
        final String errorString = runCommandFromPage(arg, result);
        if (errorString != null) {
            Log.e("BG", "Command error: " + errorString);
            result.put("success", false);
            result.put("reason", errorString);
            result.put("code", "webcmd-failed");
        }
        if (!arg.getBoolean("skip_result")) {
            bgRunFunctionInWebViewWithArgument(view, result);
        }
    }

    /** Run a command from a page (e.g. a web view).
     *
     * @return an error string if the command is missing or unknown, otherwise null.
     */
    String runCommandFromPage(JSONObject arg, JSONObject result) {
        Log.v("BG", "Run: " + arg);
        String cmd = arg.getString("webcmd", null);

        if (cmd == null)
            return "invalid-webview-command: missing command";

        // "close-overlay" is the only command handled; it dismisses this dialog.
        if (cmd.equals("close-overlay"))
            dismiss();
        else
            return "unknown-webview-command " + cmd;

        return null;
    }

    /**
     * Counts up from 0 for each call sent to the page, so a result can be matched to its call.
     */
    int nextFunctionCallSerial;

    /**
     * Stamps the argument with the next serial, runs dispatchFunction(json) in the page, then
     * waits under dispatchFunctionLock. For serial 3, a posted result carrying serial 2 is ignored
     * and the wait resumes, while one carrying 3 is returned.
     */
    JSONObject bgRunFunctionInWebViewWithArgument(WebView view, JSONObject argument) {
        int serial = this.nextFunctionCallSerial;
        this.nextFunctionCallSerial++;
        argument.put("function_call_serial", serial);
        String jsonArgument = argument.toString();

        String funcString = String.format("dispatchFunction(%s)", jsonArgument);
        view.loadUrl("javascript:" + funcString);

        dispatchFunctionLock.lock();
        try {
            for (;;) {
                JSONObject result = retrieveFunctionResult(serial);
                if (result != null) {
                    // Clears the slot after a match, so a later call cannot pick up this result
                    // again.
                    dispatchFunctionResult = null;
                    return result;
                }
                // await returns false only after a full second passes with no signal; each signal
                // that brings a non-matching result starts a fresh one-second wait.
                if (!dispatchFunctionCondition.await(1, TimeUnit.SECONDS)) {
                    Log.e("BG", "Timed out waiting for result from: " + argument);
                    return null;
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            dispatchFunctionLock.unlock();
        }
    }

    /** Get the JSONObject of a result, if the serial matches what's expected.
     *
     * Do not call this without dispatchFunctionLock held.
     */
    JSONObject retrieveFunctionResult(int serial) {
        // Returns null when no result is stored, the text does not decode to an object, or the
        // serial differs. A result without a serial reads as -1 and so never matches a serial
        // counted up from 0.
        if (dispatchFunctionResult == null) {
            return null;
        }
        JSONObject resultObject = JS.decode(dispatchFunctionResult);
        if (resultObject == null) {
            return null;
        }
        int actualSerial = resultObject.getInt("function_call_serial", -1);
        if (actualSerial != serial) {
            Log.i("BG",
                    String.format("Ignoring function result with serial %d (expected %d)", actualSerial,
                            serial));
            return null;
        }
        return resultObject;
    }

    /**
     * A single slot holding the latest raw JSON text posted by the page; each post overwrites the
     * last, and the lock below guards it.
     */
    String dispatchFunctionResult;
    final ReentrantLock dispatchFunctionLock = new ReentrantLock();
    final Condition dispatchFunctionCondition = dispatchFunctionLock.newCondition();

    /** Set the result of a function call.
     *
     * The JSON representation of the result must include a serial=N value so we know
     * which call it is responding to.
     */
    void dispatchFunctionResult(String resultString) {
        if (resultString == null) {
            // A missing result is stored as the JSON string "null"
            resultString = "\"null\"";
        }
        dispatchFunctionLock.lock();
        try {
            dispatchFunctionResult = resultString;
            // Wakes one thread waiting in bgRunFunctionInWebViewWithArgument, which then rechecks
            // the slot.
            dispatchFunctionCondition.signal();
        } finally {
            dispatchFunctionLock.unlock();
        }
    }

    Object javascriptInterface = new Object() {
        @JavascriptInterface
        public void dispatchFunctionResult(String result) {
            GojiPopup.this.dispatchFunctionResult(result);
        }
    };

    void finishedLoading() {
        // Sends the user and app info first, then animates from 80% scale and fully transparent to
        // full size and opacity over 300 ms.
        updateViewSettings();

        layout.setScaleX(0.8f);
        layout.setScaleY(0.8f);
        layout.setAlpha(0f);
        layout.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(300).start();
    }

    public void show() {
        // Dialog.show triggers onCreate, which reads bannerPath, so the path must be set before
        // super.show(); when no download path is available the dialog is never displayed.
        this.downloader.install();
        this.downloader.checkForNewDownload();
        this.bannerPath = downloader.getCurrentDownloadPath();
        if (this.bannerPath == null) {
            Log.v("BG", "Not showing the styled popup because it's not yet available.");
            return;
        }

        super.show();
    }

    /** Send updated viewSettings to the page.
     */
    void updateViewSettings() {
        // The page receives
        // {"function_name":"viewSettingsChanged","update":{"user_info":...,"app_info":{"app_id":...}}}.
        JSONObject update = JS.obj(
                "user_info", GojiState.getPublicUserInfo(),
                "app_info", JS.obj(
                    "app_id", GojiState.getAppId()));
        JSONObject updateCommand = JS.obj("function_name", "viewSettingsChanged", "update", update);
        bgRunFunctionInWebViewWithArgument(web, updateCommand);
    }
}
