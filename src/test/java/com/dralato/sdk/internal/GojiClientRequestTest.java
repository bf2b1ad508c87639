/*
 * Follows GojiClientRequest through success, a request built from JSON, cancellation and the loss
 * of Goji Play. Each request is checked to complete exactly once with the expected result.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GojiClientRequestTest {
    final List<JSONObject> results = new ArrayList<JSONObject>();

    GojiClientRequest request() {
        return new GojiClientRequest(JS.obj("cmd", "leaderboard/get")) {
            @Override
            public void onComplete(JSONObject result) {
                results.add(result);
            }
        };
    }

    @Test
    public void requestsCompleteCancelAndEndWithTheService() {
        GojiPlayService gojiPlay = GojiHost.installGojiPlay();
        GojiHost.startGame();
        GojiClientRequest first = request();
        GojiClientRequest second = request();
        // Request ids increase by one per request.
        assertEquals(first.getRequestId() + 1, second.getRequestId());
        GojiHost.settle();
        assertEquals(2, results.size());
        assertTrue(results.get(0).getBoolean("success"));

        // A request built from JSON keeps the caller's id and reports to native code with that id
        // and the result JSON.
        GojiClientRequest.GojiClientRequestFromJson("{\"cmd\":\"leaderboard/get\"}", 77);
        GojiHost.settle();
        assertTrue(GojiHost.nativeCalls().contains("requestCompleted 77 {\"success\":true}"));

        GojiClientRequest cancelled = request();
        cancelled.CancelWithCompletion();
        // Cancelling completes at once, before any settle, with an aborted result.
        assertEquals("aborted", results.get(2).getString("code"));
        assertTrue(results.get(2).getBoolean("aborted"));
        GojiHost.settle();
        // After settling, Goji Play is told which id to cancel, and no second result arrives.
        assertEquals(cancelled.getRequestId(), GojiHost.sent(gojiPlay, "service/cancel-request").get(0).getLong("requestIdToCancel"));
        assertEquals(3, results.size());

        request();
        // A request still pending when Goji Play goes away completes with service-disconnected and
        // success false.
        GojiHost.loseGojiPlay();
        assertEquals(4, results.size());
        assertFalse(results.get(3).getBoolean("success"));
        assertEquals("service-disconnected", results.get(3).getString("code"));
    }
}
