package com.dralato.mygoji;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dralato.sdk.internal.BufferedMessaging;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Goji Play app's service (the maker's other app, not rebuilt). It takes
 * the SDK's binding and handshake, talks back with the project's own BufferedMessaging,
 * answers each request that expects a response with client/request-finished
 * {requestId, result {success: true}} (with a small stats page for overlay/get-html), and lets the example or a test push commands
 * (user state, controller events, camera settings) to the SDK.
 */
public class GojiPlayService extends Service
{
    /** The stats overlay page; the SDK fills in the scale and icon size marks. */
    public static final String OVERLAY_PAGE =
            "<html><body style=\"zoom:**SCALE**\"><img width=\"**ICON_SIZE**\" src=\"goji.png\">Today: 312 punches</body></html>";

    /** The data of the SDK's latest handshake (bgAppId, sdkVersion, packageName, appInfo). */
    public Bundle handshake;
    /** Every command the SDK has sent, in order. */
    public final List<JSONObject> received = new ArrayList<JSONObject>();
    BufferedMessaging client;

    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            handshake = new Bundle(msg.getData());
            client = new BufferedMessaging(msg.replyTo)
            {
                @Override
                public void handleCommand(JSONObject command)
                {
                    received.add(command);
                    if (command.has("requestId") && !command.has("no_response"))
                    {
                        JSONObject result = JS.obj("success", true);
                        if ("overlay/get-html".equals(command.getString("cmd")))
                            result.put("html", OVERLAY_PAGE);
                        send(JS.obj("cmd", "client/request-finished",
                                "requestId", command.getLong("requestId"),
                                "result", result));
                    }
                }
            };
        }
    });

    @Override
    public IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    /** Sends a command to the SDK, as Goji Play does. */
    public void push(JSONObject command)
    {
        client.send(command);
    }
}
