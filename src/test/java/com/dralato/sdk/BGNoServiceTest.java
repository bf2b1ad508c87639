/*
 * Shows that a Goji Play service under another package is not bound, and that a request made then
 * fails with service-disconnected.
 */
package com.dralato.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.dralato.mygoji.GojiPlayService;
import com.dralato.sdk.internal.GojiClientRequest;
import com.dralato.sdk.internal.GojiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BGNoServiceTest {
    @Test
    public void withoutGojiPlayRequestsEndDisconnectedAndAnotherAppUnderItsActionIsNotBound() {
        // The service sits in another app's package, and the null handshake shows the SDK does not
        // bind to it.
        GojiPlayService impostor = GojiHost.installGojiPlay(new ComponentName("com.example.impostor", GojiPlayService.class.getName()));
        GojiHost.startGame();
        assertNull(impostor.handshake);
        // The id 9 passed with the JSON is the one reported back in the native requestCompleted
        // call, together with the failure result.
        GojiClientRequest.GojiClientRequestFromJson("{\"cmd\":\"leaderboard/get\",\"drop_if_disconnected\":true}", 9);
        GojiHost.settle();
        assertTrue(GojiHost.nativeCalls().contains(
                "requestCompleted 9 {\"success\":false,\"code\":\"service-disconnected\",\"reason\":\"Goji Play is not connected.\"}"));
    }
}
