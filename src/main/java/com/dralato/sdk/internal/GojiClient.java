/*
 * Keeps one binding to the companion app's background service and routes JSON messages in both
 * directions. connectOrDisconnectService binds or unbinds to match connectionsEnabled, and it is
 * rerun on every send, after a disconnect and when the install broadcast arrives. Binder callbacks
 * hop onto the primary thread, where the fields here are updated; on connect, a handshake Message
 * carries app details plus the reply messenger of a BufferedMessaging handler. Outgoing messages
 * wait in pendingMessages until that handler reports ready, and incoming commands go through
 * CommandObservers to handlers such as set-state and request-finished. Losing the connection fails
 * open GojiClientRequests and marks the user state unknown.
 */
package com.dralato.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dralato.sdk.BG;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.SynchronousMessenger;
import com.dralato.sdk.json.JSONObject;

import java.util.Vector;

public class GojiClient {
  public static final String MYGOJI_APP_INSTALLED = "com.dralato.mygoji.installed";
  private static GojiClient singleton;
  /**
   * Binder messenger to the service; it is null while unbound or disconnected, which
   * sendMessageToService treats as a case for buffering.
   */
  SynchronousMessenger service;
  /**
   * Reply channel for the current connection; it is replaced on every connect and closed on
   * disconnect or unbind.
   */
  BufferedMessaging mServiceHandler;
  /**
   * Desired state, set through setConnectionsEnabled; it starts false, so the constructor does not
   * bind.
   */
  boolean connectionsEnabled = false;
  /**
   * Holds the result of bindService and is cleared only by the unbind path, so it stays true
   * across a service disconnect.
   */
  boolean boundToService = false;
  /**
   * Cleared by the first state update and set again on disconnect; isReady reports its inverse.
   */
  boolean userStateIsUnknown = true;
  private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(final ComponentName className, final IBinder binder) {
      // Runs the connect work on the primary thread, as the disconnect handler below also does.
      PrimaryThread.run(new Runnable() {public void run() {onServiceConnectedPrimaryThread(className, binder);}});
    }
    private void onServiceConnectedPrimaryThread(ComponentName className, IBinder iBinder) {
      Log.v("BG", "Connected to service");
      service = new SynchronousMessenger(iBinder);
      // onConnectionReady flushes pendingMessages before announcing service/connected, so buffered
      // messages go out ahead of anything sent by handlers of that command.
      mServiceHandler = new BufferedMessaging(null) {
        public void handleCommand(JSONObject params) {
          runCommand(params);
        }
        public void onConnectionReady() {
          sendPendingMessages();
          runCommand(JS.obj("cmd", "service/connected"));
        }
      };
      // Handshake message identifying this app and SDK; replyTo gives the service the messenger on
      // which to send commands back.
      Message msg = Message.obtain(null, 0);
      Bundle data = new Bundle();
      data.putString("bgAppId", GojiState.getAppId());
      data.putString("sdkVersion", Version.VERSION);
      data.putString("packageName",
                     GojiState.getContext().getApplicationInfo().packageName);
      data.putString("appInfo", GojiState.getAppInfoForRequestsJSON());
      msg.setData(data);
      msg.replyTo = mServiceHandler.getReceiveMessenger();
      try {
        service.send(msg);
      } catch (RemoteException e) {
        Log.e("BG", "The service has disconnected");
      }
    }
    public void onServiceDisconnected(final ComponentName className) {
      PrimaryThread.run(new Runnable() {public void run() {onServiceDisconnectedPrimaryThread(className);}});
    }
    private void onServiceDisconnectedPrimaryThread(ComponentName className) {
      Log.v("BG", "Service disconnected");
      // Clears the connection, fails every open request with service-disconnected, and tells
      // observers before checking the binding again.
      service = null;
      if (mServiceHandler != null)
        mServiceHandler.close();
      mServiceHandler = null;
      GojiClientRequest.serviceConnectionLost();
      userStateIsUnknown = true;
      runCommand(JS.obj("cmd", "service/disconnected"));
      // boundToService is still true here, so this call does nothing while connections stay
      // enabled; it unbinds only if they were disabled in the meantime.
      connectOrDisconnectService();
    }
  };
  
  /**
   * False until the service has sent its first state, and false again after each disconnect.
   */
  public boolean isReady() { return !userStateIsUnknown; }
  
  /**
   * Registers the install receiver; no bind happens yet, because connectionsEnabled starts false.
   */
  protected GojiClient() {
    connectOrDisconnectService();
    startMyGojiInstalledListener();
  }
  
  /**
   * Creates the singleton on the first call only; later calls keep the existing instance.
   */
  public static void init() {
    if (singleton == null)
      singleton = new GojiClient();
  }
  
  public static GojiClient get() {
    if (singleton == null)
      throw new RuntimeException("Blue Goji API used before initialization");
    return singleton;
  }
  
  Vector<JSONObject> pendingMessages = new Vector<JSONObject>();  // messages to send to service
  
  void sendPendingMessages() {
    // Swaps in a fresh list before resending, so a message that has to be buffered again lands in
    // the new list rather than in the one being iterated.
    Vector<JSONObject> tmp = pendingMessages;
    pendingMessages = new Vector<JSONObject>();
    for (int i=0; i<tmp.size(); i++)
      sendMessageToService(tmp.get(i));
  }
  
  /* Incoming message handlers */
  
  	public void updateServerState(JSONObject s) {
  		Log.v("BG", "Setting new service state");
  		// Records whether this is the first state since connecting and which user object was
  		// loaded before, so an update can be sent when load itself sent none.
  		boolean wasUnknown = userStateIsUnknown;
  		JSONObject oldUserInfo = GojiState.getPublicUserInfo();
  		userStateIsUnknown = false;
  		GojiState.load(s);
  		// Loading notifies only a changed user; the login state leaves "unknown" either way.
  		if (wasUnknown && GojiState.getPublicUserInfo() == oldUserInfo)
  			BG.updateState();
  	}
  	final CommandObservers.Observer setStateCommand = new CommandObservers.Observer("client/set-state") {
  		public void runCommand(JSONObject params) {
  			// Handles the service's client/set-state command; the new state arrives under the
  			// state key.
  			updateServerState(params.getJSONObject("state"));
  		}
  	};
  	
  	/* Dispatching commands */

  	void runCommand(JSONObject params) {
  		String command = params.getString("cmd");
  		// A message without a cmd is logged and dropped; otherwise CommandObservers picks the
  		// handler by that name.
  		if (command == null) {
  			Log.e("BG", "Client request parameter missing \"cmd\" field");
  		} else {
  			CommandObservers.runCommand(command, params);
  		}
  	}
    
    final CommandObservers.Observer requestFinishedCommand =
    	new CommandObservers.Observer("client/request-finished") {
    		public void runCommand(JSONObject params) {
    			// Matches the reply to its GojiClientRequest by id; a missing result still
    			// finishes the request, with an internal-error, so the caller is not left waiting.
    			long requestId = params.getLong("requestId");
    			JSONObject result = params.getJSONObject("result");
    			if (result == null) {
    				Log.e("BG", "Service response missing result parameter");
    				GojiClientRequest.Finished(requestId, JS.apiError("internal-error",
    						"An internal error occurred."));
    			} else {
    				GojiClientRequest.Finished(requestId, result);
    			}
    		}
    	};

  	static Intent getServiceIntent() {
  		Intent intent = new Intent("com.dralato.SERVICE");
  		// Limits resolution to the companion package; the method returns null when nothing
  		// resolves and otherwise pins the exact component so bindService receives an explicit
  		// intent.
  		intent.setPackage("com.dralato.mygoji");
  		ResolveInfo info = GojiState.getContext().getPackageManager().resolveService(intent,
  				PackageManager.MATCH_DEFAULT_ONLY);
  		if (info == null) {
  			intent = null;
  		} else {
  			intent.setComponent(new ComponentName(info.serviceInfo.applicationInfo.packageName,
  					info.serviceInfo.name));
  		}
  		return intent;
  	}

  	/* Getting the service connected (or disconnected) */

  	private void connectOrDisconnectService() {
  		PrimaryThread.assertInPrimaryThread();
  		// When disabled, tears down the binding and fails open requests; when enabled, binds only
  		// if not already bound and only if the service resolves.
  		if (!connectionsEnabled) {
  			if (boundToService) {
  				if (mServiceHandler != null)
  					mServiceHandler.close();
  				GojiState.getContext().unbindService(mConnection);
  				boundToService = false;
  				service = null;
  				mServiceHandler = null;
  				GojiClientRequest.serviceConnectionLost();
  			}
  		} else if (!boundToService) {
  			Intent intent = getServiceIntent();
  			if (intent != null)
  				boundToService = GojiState.getContext().bindService(intent, mConnection,
  						Context.BIND_AUTO_CREATE);
  		}
  	}

  	public void setConnectionsEnabled(boolean enabled) {
        connectionsEnabled = enabled;
        connectOrDisconnectService();
  	}
  	
  	public boolean sendMessageToService(JSONObject msg) {
      connectOrDisconnectService();
      // drop_if_disconnected is a flag for this method alone and is removed before sending;
      // without it, a message sent while the connection is not ready is buffered and reported as
      // sent (true).
      boolean dropIfDisconnected = msg.remove("drop_if_disconnected") != null;
      if (service == null) {
        if (!dropIfDisconnected) {
          Log.v("BG", "Buffering message because the service isn't connected yet");
          pendingMessages.add(msg);
          return true;
        }
  		return false;
  	  } else if (mServiceHandler == null || mServiceHandler.isConnecting()) {
  		if (!dropIfDisconnected) {
  		  Log.v("BG", "Buffering message because we aren't yet connected to the service");
  		  pendingMessages.add(msg);
  		  return true;
  		}
  		return false;
  	  }
  	  mServiceHandler.send(msg);
  	  // If the send left the handler disconnected, the message is kept for the next connection
  	  // unless it was marked drop_if_disconnected; false is returned in both cases.
  	  if (mServiceHandler.isDisconnected()) {
  		/* The connection died before we could send */
  		Log.e("BG", "The service has disconnected");
        if (!dropIfDisconnected)
  		  pendingMessages.add(msg);
  		return false;
  	  } else {
  	    return true;
  	  }
  	}
  
  	void startMyGojiInstalledListener() {
  		IntentFilter filter = new IntentFilter();
  		filter.addAction(MYGOJI_APP_INSTALLED);
  		BroadcastReceiver gateReceiver = new BroadcastReceiver() {
  			public void onReceive(Context ctx, Intent intent) {
  				// The broadcast arrives on the main thread; rerunning the connection check on the
  				// primary thread lets a newly installed app be bound.
  				PrimaryThread.run(new Runnable() {public void run() {connectOrDisconnectService();}});
  			}
  		};
  		GojiState.getContext().registerReceiver(gateReceiver, filter);
  	}
  	

}
