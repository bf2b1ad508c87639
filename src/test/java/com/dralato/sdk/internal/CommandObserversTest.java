/*
 * Checks command observer bookkeeping without Android. Observers owned by an object can be paused,
 * resumed and removed together, and paused ones are skipped. Observers with no owner keep running
 * throughout.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;

import com.dralato.sdk.json.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandObserversTest {
    final List<String> runs = new ArrayList<String>();

    /**
     * The observer is not kept; constructing it is enough for it to receive test/ping.
     */
    void observer(final String name, Object owner, boolean paused) {
        new CommandObservers.Observer("test/ping", owner, paused) {
            @Override
            public void runCommand(JSONObject userInfo) {
                runs.add(name);
            }
        };
    }

    List<String> ping() {
        runs.clear();
        CommandObservers.runCommand("test/ping", null);
        return new ArrayList<String>(runs);
    }

    @Test
    public void pausedObserversWaitAndRemovedOnesStop() {
        Object owner = new Object();
        observer("paused", owner, true);
        observer("owned", owner, false);
        observer("free", null, false);
        assertEquals(Arrays.asList("owned", "free"), ping());
        CommandObservers.resumeObservers(owner);
        // Runs follow registration order, so a resumed observer runs in its original place.
        assertEquals(Arrays.asList("paused", "owned", "free"), ping());
        CommandObservers.pauseObservers(owner);
        assertEquals(Arrays.asList("free"), ping());
        CommandObservers.removeAllObservers(owner);
        CommandObservers.resumeObservers(owner);
        // Resuming after removal brings none of the removed observers back.
        assertEquals(Arrays.asList("free"), ping());
    }
}
