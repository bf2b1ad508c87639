/*
 * Checks that a TaskRunner which runs each task on the calling thread instead of handing it off is
 * rejected, with an error that reaches the default uncaught-exception handler.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PrimaryThreadTest {
    @Test
    public void aRunnerThatRunsTasksAtOnceIsReported() throws InterruptedException {
        AtomicReference<Throwable> reported = new AtomicReference<Throwable>();
        // The error is thrown on another thread, so it is caught by this handler rather than by
        // assertThrows.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> reported.set(error));
        PrimaryThread.SetRunInPrimaryThread(new PrimaryThread.TaskRunner() {
            @Override
            public void run(Runnable task) {
                task.run();
            }
        });
        // Polls up to about 5 seconds, 500 waits of 10 ms, for the report.
        for (int i = 0; i < 500 && reported.get() == null; i++)
            Thread.sleep(10);
        assertTrue(String.valueOf(reported.get()), reported.get().getMessage().startsWith("SetRunInMainThread handler"));
    }
}
