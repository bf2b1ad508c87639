/*
 * Checks BG.init's preconditions and effects: a null application and a call off the main thread
 * both throw. A main-thread call stores the app id, calls native initSDKInternal and leaves the
 * user unknown.
 */
package com.dralato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dralato.sdk.internal.GojiHost;
import com.dralato.sdk.internal.GojiState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BGInitTest {
    @Test
    public void initOnTheMainThreadReadsTheAppId() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(RuntimeException.class, () -> BG.init(null));

        // Errors from the background thread are captured here, since an exception thrown there
        // would not fail the test; join makes the captured value visible before the check.
        AtomicReference<Throwable> offMain = new AtomicReference<Throwable>();
        Thread thread = new Thread(() -> {
            try {
                BG.init(app);
            } catch (Throwable e) {
                offMain.set(e);
            }
        });
        thread.start();
        thread.join();
        assertTrue(offMain.get() instanceof IllegalStateException);

        BG.init(app);
        GojiHost.settle();
        assertEquals("pixo-bg-boxing", GojiState.getAppId());
        assertTrue(GojiHost.nativeCalls().contains("initSDKInternal"));
        assertEquals(BG.BGLoginState.BG_LOGIN_STATE_UNKNOWN, BG.loginState());
        assertNull(BG.bgUserInfo().userId);
        // Once init has run, installing a task runner is rejected.
        assertThrows(RuntimeException.class, () -> BG.SetRunInMainThread(new BG.TaskRunner() {}));
    }
}
