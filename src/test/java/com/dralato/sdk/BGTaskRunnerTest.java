/*
 * Checks that a game-supplied task runner receives SDK work. The runner can be installed only
 * once, and the tasks the SDK schedules are counted as they pass through it.
 */
package com.dralato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Handler;
import android.os.Looper;

import com.dralato.sdk.internal.GojiHost;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BGTaskRunnerTest {
    /**
     * Counts each task and posts it to a main-looper handler, so the task still runs on the main
     * thread.
     */
    static class GameLoop extends BG.TaskRunner {
        final Handler handler = new Handler(Looper.getMainLooper());
        int tasks;

        @Override
        public void run(Runnable task) {
            tasks++;
            handler.post(task);
        }
    }

    @Test
    public void tasksRunThroughTheGamesRunner() {
        GameLoop loop = new GameLoop();
        BG.SetRunInMainThread(loop);
        assertThrows(RuntimeException.class, () -> BG.SetRunInMainThread(loop));
        BG.init(RuntimeEnvironment.getApplication());
        GojiHost.settle();
        // Taking the count after init as a baseline leaves out the tasks that init caused.
        int checks = loop.tasks;

        Robolectric.setupActivity(UnityPlayerActivity.class);
        GojiHost.settle();
        // the activity-resumed task, then the failure of its request with no Goji Play
        assertEquals(checks + 2, loop.tasks);
    }
}
