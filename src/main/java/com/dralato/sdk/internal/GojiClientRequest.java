/*
 * Tracks each request sent to the service until its reply arrives. Each instance takes the next id
 * from a static counter, registers itself in activeRequests unless params contains no_response,
 * and sends itself during construction. A failed send finishes it with a service-disconnected
 * error. Replies reach it through the static Finished, and serviceConnectionLost fails every open
 * request. Subclasses override onComplete; the JSON factory forwards the reply to a native handle.
 */
package com.dralato.sdk.internal;

import android.util.Log;

import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.util.HashMap;

public class GojiClientRequest {
	private static HashMap<Long, GojiClientRequest> activeRequests =
			new HashMap<Long, GojiClientRequest>();
	private static long nextRequestId = 1;
	private boolean hasNoResponse = true;
	private final long requestId;
	
	public GojiClientRequest(JSONObject params) {
		// Ids start at 1 and increase by one per request.
		requestId = nextRequestId;
		nextRequestId++;
		hasNoResponse = (params.has("no_response"));
		if (!hasNoResponse)
			activeRequests.put(requestId, this);
		JSONObject applicationInfo = GojiState.getAppInfoForRequests();
		params.put("app", applicationInfo);
		params.put("requestId", requestId);
		// False means the message was dropped rather than buffered; finishing is deferred through
		// PrimaryThread.run instead of being called inside the constructor.
		if (!GojiClient.get().sendMessageToService(params)) {
		    PrimaryThread.run(new Runnable() {
		      public void run() {
		        JSONObject error = JS.apiError("service-disconnected", "Goji Play is not connected.");
		        Finished(error);
		      }
		    });
		}
	}

	public void onComplete(JSONObject params) {
		return;
	}
	
	private native static void requestCompleted(long handle, String s);
	
	/* Receiving updates from the native API */
	
	public static GojiClientRequest GojiClientRequestFromJson(String s, final long handle) {
		JSONObject json = JS.decode(s);
		final GojiClientRequest clientRequest = new GojiClientRequest(json) {
			public void onComplete(JSONObject response) {
				requestCompleted(handle, response.toString());
			}
		};
		return clientRequest;
	}
	
	public static void Finished(long requestId, JSONObject msg) {
		GojiClientRequest obj = activeRequests.get(requestId);
		if (obj == null)
			Log.e("BG", "Received CLIENT_REQUEST_FINISHED for a request ID that doesn't exist");
		else
			obj.Finished(msg);
	}
	
	/* Losing the service connection */
	
	public static void serviceConnectionLost() {
		// Iterates a copy because Finished removes each request from activeRequests.
		HashMap<Long, GojiClientRequest> tmp = new HashMap<Long, GojiClientRequest>(activeRequests);
		JSONObject error = JS.apiError("service-disconnected", "Goji Play is not connected.");
		for (GojiClientRequest req: tmp.values())
			req.Finished(error);
	}
	
	public void Finished(JSONObject msg) {
		// Only the first call has any effect: Unregister removes the id, so later replies or
		// errors are ignored.
		if (hasNoResponse || !activeRequests.containsKey(requestId))
			return;
	    Unregister();
	    if (msg != null)
	    	onComplete(msg);
	}
	
	private void Unregister() {
		if (hasNoResponse)
			return;
		activeRequests.remove(requestId);
	}
	
	/* Getters */
	
	public long getRequestId() {
		return requestId;
	}
	
	/* Cancelling requests */
	public void CancelWithCompletion() {
		if (hasNoResponse)
			throw new RuntimeException("This request has no response and can't be cancelled.");
		// Sends a separate cancel request to the service, then finishes this request locally with
		// an aborted error.
		new GojiClientRequest(JS.obj("cmd", "service/cancel-request",
				"requestIdToCancel", requestId));
        JSONObject error = JS.apiError("aborted", "The request was aborted.");
        error.put("aborted", true);
		Finished(error);
	}

}
