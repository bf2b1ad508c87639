/*
 * Static helpers shared across the SDK. They read the app id from manifest metadata, do file I/O
 * confined to the app-private "DralaTo" directory (every path argument is relative to it), drain
 * streams into memory, encode Base64, and work on UI through the context and activity held by
 * GojiState. Two static flags carry state between calls: forceSystemSupport, read by
 * systemSupported, and reset, read by doRestartIfNeeded.
 */
package com.dralato.sdk.internal.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.dralato.sdk.internal.GojiActivityLifecycleCallbacks;
import com.dralato.sdk.internal.GojiState;
import com.dralato.sdk.internal.PrimaryThread;
import com.dralato.sdk.internal.Version;
import com.dralato.sdk.json.JSONException;
import com.dralato.sdk.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class BGHelpers {
	
	/**
	 * When set through forceSystemSupported, this makes systemSupported return true regardless of
	 * API level.
	 */
	static boolean forceSystemSupport = false;
	/**
	 * The same flag is both tested and set or cleared by hideStatusBar and showStatusBar.
	 */
	private static int FullScreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
	
	// DralaTo Internals
	
	public static void forceSystemSupported() {
		forceSystemSupport = true;
	}
	
	/**
	 * The metadata value must start with "app:", and the remainder is returned, so "app:abc" gives
	 * "abc". A missing key, a non-string value or a wrong prefix throws RuntimeException, so a
	 * misconfigured app fails at first use.
	 */
	public static String appId(Context ctx) {
		ApplicationInfo info;
		try {
			info = ctx.getPackageManager().getApplicationInfo(
                ctx.getPackageName(),
                PackageManager.GET_META_DATA);

            if (info.metaData == null || !info.metaData.containsKey("com.dralato.sdk.AppId")) {
                throw new RuntimeException("The application is not configured.  Please set the com.dralato.sdk.AppId application metadata field.");
            }

            String appId = info.metaData.getString("com.dralato.sdk.AppId");
            if (appId == null) {
                throw new RuntimeException("The application is not configured.  Please set the com.dralato.sdk.AppId application metadata field.");
            }

            if (appId.startsWith("app:")) {
                return appId.substring(4 /*"app:".length()*/);
            }

            throw new RuntimeException("The com.dralato.sdk.AppId value must begin with \"app:\".");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
	
	public static String getSDKVersion() {
        Log.v("BG", "Getting sdk version: " + Version.VERSION);
		return Version.VERSION;
	}
	
	public static boolean systemSupported() {
        // If the system is too old, we just won't enable
        return forceSystemSupport || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	// Streams
	public static ByteArrayOutputStream readDataFromStream(InputStream stream) {
        // Reads to end of stream in 1024-byte chunks into memory and always closes the stream. Any
        // IOException, including one from close, gives null.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
            try {
	            while ((length = stream.read(buffer)) != -1) {
	                result.write(buffer, 0, length);
	            }
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Log.e("BG", "Unexpected error reading file");
            return null;
        }
        return result;
	}
	
    public static byte[] readBytesFromStream(InputStream stream) {
    	ByteArrayOutputStream result = readDataFromStream(stream);
    	if (result == null) return null;
    	
        return result.toByteArray();
    }
    
    public static String readUTF8FromStream(InputStream stream) {
    	ByteArrayOutputStream result = readDataFromStream(stream);
    	if (result == null) return null;
    	
        try {
			return result.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this exception is not expected in practice.
			throw new RuntimeException(e);
		}
    }
	
	// DralaTo File system
	
	static File getDataDir(Context ctx) {
		// getDir creates the private directory when it is absent, so callers never need to create
		// it.
		return ctx.getDir("DralaTo", Context.MODE_PRIVATE);
	}
	
	public static String loadUTF8FromFile(Context ctx, String filename) {
    	File dataDir = getDataDir(ctx);
        File file = new File(dataDir, filename);
    	
        InputStream stream;
        try {
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// A missing or unopenable file gives null rather than an exception.
			return null;
		}
		
		return readUTF8FromStream(stream);
	}
	
	public static JSONObject loadJsonFromStream(InputStream stream) {
		String data = readUTF8FromStream(stream);
		if (data == null) return null;
		
		JSONObject result = null;
		try {
			result = new JSONObject(data);
		} catch (JSONException e) {
			// Logs the stream object itself, not its contents.
			Log.e("BG", "Error decoding JSON from " + stream);
		}
		return result;
	}
		
	/**
	 * Returns null both for a missing file and for malformed JSON, so callers cannot tell these
	 * cases apart.
	 */
	public static JSONObject loadJsonFromFile(Context ctx, String filename) {
		String data = loadUTF8FromFile(ctx, filename);
		if (data == null) return null;
		
		JSONObject result = null;
		try {
			result = new JSONObject(data);
		} catch (JSONException e) {
			Log.e("BG", "Error decoding JSON from " + filename);
		}
		return result;
	}
	
	public static byte[] loadBytesFromFile(Context ctx, String filename) {
		File dataDir = getDataDir(ctx);
		File file = new File(dataDir, filename);
		
		try {
			InputStream stream = new FileInputStream(file);
			return readBytesFromStream(stream);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * A null value deletes the file and returns true whatever the delete result. Parent
	 * directories are not created here, so callers such as the zip extractor make them first.
	 * False means the write failed.
	 */
	public static boolean saveBytesToFile(Context ctx, String filename, byte[] value) {
        File dataDir = getDataDir(ctx);
        File file = new File(dataDir, filename);

        if (value == null) {
            file.delete();
        } else {
	        try {
				OutputStream stream = new FileOutputStream(file);
		        try {
		            stream.write(value);
		        } finally {
		            stream.close();
		        }
	        } catch (IOException e) {
	        	Log.e("BG", "Couldn't save " + filename + ": " + e);
	        	return false;
	        }
        }
        return true;
    }
	
	public static void saveStringToFile(Context ctx, String filename, String value) {
		// getBytes() uses the platform default charset, and the save result is discarded.
		saveBytesToFile(ctx, filename, value != null ? value.getBytes() : null);
    }
	
	public static void saveJsonToFile(Context ctx, String filename, JSONObject json) {
		saveStringToFile(ctx, filename, json != null ? json.toString() : null);
    }
	
	public static boolean deleteIfExists(Context ctx, String path) {
		File dataDir = getDataDir(ctx);
        File file = new File(dataDir, path);
        if (!file.exists()) {
        	return true;
        }
        
        // File.delete fails on a non-empty directory, so directories need
        // deleteRecursivelyIfExists.
        return file.delete();
	}
    
	public static boolean deleteRecursivelyIfExists(Context ctx, String path) {
		File file = getFile(ctx, path);
		return deleteRecursivelyIfExists(file);
	}
	
	/**
	 * Deletes children depth first, because a directory must be empty before File.delete succeeds.
	 * It stops at the first failure and leaves the remaining entries in place.
	 */
	public static boolean deleteRecursivelyIfExists(File file) {
		if (!file.exists()) return true;
		
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				if (!deleteRecursivelyIfExists(child)) {
					return false;
				}
			}
		}

        return file.delete();
    }
	
    public static boolean fileExists(Context ctx, String path) {
    	File dataDir = getDataDir(ctx);
        File file = new File(dataDir, path);
        return file.exists();
    }
    
    /**
     * Only resolves the path; nothing is checked or created.
     */
    public static File getFile(Context ctx, String path) {
    	File dataDir = getDataDir(ctx);
        return new File(dataDir, path);
    }
    
	public static byte[] decodeBase64(String str) {
		try {
			// Malformed Base64 input gives null instead of an exception.
			return Base64.decode(str, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	public static String encodeBase64ToString(String str) {
		try {
			// NO_WRAP keeps the output on one line, with no inserted newlines.
			byte[] bytes = Base64.encode(str.getBytes("UTF-8"), Base64.NO_WRAP);
    		return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
    
  //
    // Misc helpers
    //
    
    public static String joinStrings(List<? extends Object> array, String separator) {
	    // Separators go only between elements, so ["a","b"] with "," gives "a,b" and an empty list
	    // gives "".
	    StringBuilder result = new StringBuilder();
	
	    boolean first = true;
	    for (Object s : array) {
	        if (!first) {
	            result.append(separator);
	        } else {
	            first = false;
	        }

	        result.append(s.toString());
	    }
	    return result.toString();
    }
    
    public static void dismissWhenActivityPaused(final Dialog dialog, final Activity ownerActivity) {
        // Make sure we dismiss if the user can't see us (we were removed from the view)
        Application.ActivityLifecycleCallbacks activityCallbacks = new GojiActivityLifecycleCallbacks.SimpleActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == ownerActivity) {
                    dialog.dismiss();
                }
            }
        };

        ownerActivity.getApplication().registerActivityLifecycleCallbacks(activityCallbacks);

        // And unhook the observer when the user dismisses the dialog
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ownerActivity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
            }
        });
    }
    
    /// Remove a view from its parent view if it has one.
    public static void removeViewFromParent(View view) {
        ViewParent viewParent = view.getParent();
        if (viewParent != null && ViewGroup.class.isInstance(viewParent)) {
            ((ViewGroup)viewParent).removeView(view);
        }
    }
    
    private static Context getContext() {
    	return GojiState.getContext();
    }
    
    private static DisplayMetrics getDisplayMetrics() {
    	DisplayMetrics dm = new DisplayMetrics();
    	// Uses the GojiState context, so results depend on which context was stored there.
    	WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    	manager.getDefaultDisplay().getMetrics(dm);
    	return dm;
    }
    
    /**
     * Returns the width in pixels as a float and logs it.
     */
    public static float getDeviceWidth() {
    	DisplayMetrics dm = getDisplayMetrics();
    	float pixelWidth = 0;
    	if (dm != null) {
    		pixelWidth = dm.widthPixels;
    	}
    	log(String.format("Device width is %f", pixelWidth));
    	return pixelWidth;
    }
    
    public static float getDeviceHeight() {
    	DisplayMetrics dm = getDisplayMetrics();
    	float height = 0;
    	if (dm != null) {
    		height = dm.heightPixels;
    	}
    	log(String.format("Device height is %f", height));
    	return height;
    }
    
    public static void hideStatusBar() {
    	// getContext() must be an Activity here, or the cast throws ClassCastException.
    	final Window w = ((Activity)getContext()).getWindow();
    	if (w == null || (w.getAttributes().flags & FullScreenFlag) != 0) {
    		log("Window already contains the FullScreenFlag, so status bar is already hiding");
    		return;
    	}
    	// Flags are checked on the calling thread, but the change is posted to the Android thread,
    	// so the log below may run before the flag is applied.
    	PrimaryThread.runInAndroidThread(new Runnable() {
			@Override
			public void run() {
		    	w.setFlags(FullScreenFlag, FullScreenFlag);
			}
		});
    	log("Adding FullScreenFlag to the window to hide the status bar");
    }
    
    public static void showStatusBar() {
    	final Window w = ((Activity)getContext()).getWindow();
    	// Mirrors hideStatusBar: it returns early when the fullscreen flag is already clear,
    	// otherwise it posts the clear to the Android thread.
    	if (w == null || (w.getAttributes().flags & FullScreenFlag) == 0) {
    		log("Window does not contain the FullScreenFlag, so status bar is already showing");
    		return;
    	}
    	PrimaryThread.runInAndroidThread(new Runnable() {
			@Override
			public void run() {
		    	w.clearFlags(FullScreenFlag);
			}
		});
    	log("Removing FullScreenFlag from the window to show the status bar");
    }

    public static boolean isTablet() {
        // Both LARGE and XLARGE screen size classes count as tablets.
        final boolean isTablet = (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        log(String.format("Current device is%s a tablet", isTablet ? "" : " Not"));
        return isTablet;
    }
    
    /**
     * Set by setResetFlag and consulted only by doRestartIfNeeded.
     */
    private static boolean reset = false;
    
    public static void setResetFlag(boolean resetFlag) {
        log("Setting BGHelpers reset flag to " + resetFlag);
    	reset  = resetFlag;
    }
        
    public static void doRestartIfNeeded() {
    	log(String.format("We should%s reset the activity", reset ? "" : " Not"));
        if (reset) {
        	Intent mStartActivity = new Intent(getContext(), GojiState.getActivity().getClass());
			// FLAG_CANCEL_CURRENT replaces any pending intent already registered under the same
			// request code.
			PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
			// The alarm relaunches the current activity's class about 100 ms later, and
			// System.exit then ends the process, so this call does not return when reset is true.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
			System.exit(0);
        }
    }
    
    public static void log(String msg) {
        // Null or empty messages are replaced so that a line is always logged.
        if (msg == null || TextUtils.isEmpty(msg)) {
            msg = "Empty or null string passed to BG.log()";
        }
        Log.v("BG",msg);
    }

    public static void setPopupLocation(int popupLocation){
    	PrimaryThread.assertInPrimaryThread();
    }
}
