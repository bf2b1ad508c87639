/*
 * Exercises the packet layer between two Messenger endpoints. A sender splits a large JSON command
 * into packets of at most 64 KiB and holds later packets until the receiver acknowledges them. A
 * receiver rebuilds commands and ignores malformed data packets. The tests record or forward
 * Message objects by hand and settle between steps so that queued work and acknowledgements run.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BufferedMessagingTest {
    final List<JSONObject> received = new ArrayList<JSONObject>();
    final List<Message> packets = new ArrayList<Message>();

    /**
     * The guard keeps the runner from being installed twice; once installed, it posts each task to
     * the main looper.
     */
    @Before
    public void runTasksOnTheMainThread() {
        if (!PrimaryThread.taskHandlerIsSet()) {
            PrimaryThread.SetRunInPrimaryThread(new PrimaryThread.TaskRunner() {
                final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void run(Runnable task) {
                    handler.post(task);
                }
            });
        }
        GojiHost.settle();
    }

    /**
     * A receiver has no target Messenger and only records the commands it rebuilds.
     */
    BufferedMessaging receiver() {
        return new BufferedMessaging(null) {
            @Override
            public void handleCommand(JSONObject msg) {
                received.add(msg);
            }
        };
    }

    static BufferedMessaging sender(Messenger to) {
        return new BufferedMessaging(to) {
            @Override
            public void handleCommand(JSONObject msg) {
            }
        };
    }

    @Test
    public void largeMessageTravelsInPacketsWithinTheAckWindow() throws RemoteException {
        // Each message is copied because Android recycles a Message after its handler returns.
        Messenger recorder = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                packets.add(Message.obtain(msg));
            }
        });
        BufferedMessaging sender = sender(recorder);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100000; i++)
            text.append('x');
        sender.send(JS.obj("cmd", "big", "text", text.toString()));
        sender.send(JS.obj("cmd", "small"));
        GojiHost.settle();
        // the pairing message and the first 64 KiB: the rest waits for its acknowledgement
        assertEquals(2, packets.size());
        Bundle first = packets.get(1).getData();
        assertEquals(65536, first.getInt("packetSize"));
        assertFalse(first.getBoolean("complete"));

        BufferedMessaging receiver = receiver();
        List<Boolean> complete = new ArrayList<Boolean>();
        // The size is re-read on each pass, so packets the sender releases after the receiver
        // acknowledges join the loop, and they are replayed in send order.
        for (int i = 0; i < packets.size(); i++) {
            complete.add(packets.get(i).getData().getBoolean("complete"));
            receiver.getReceiveMessenger().send(packets.get(i));
            GojiHost.settle();
        }
        // The pairing message and the first big packet are not complete; the last big packet and
        // the small command each end a message.
        assertEquals(Arrays.asList(false, false, true, true), complete);
        assertEquals(2, received.size());
        assertEquals(text.toString(), received.get(0).getString("text"));
        assertEquals("small", received.get(1).getString("cmd"));
    }

    /**
     * Builds a data packet with the given fields and always marks it complete, so each test packet
     * would end a message if it were accepted.
     */
    static Message packet(long id, int totalSize, int packetSize, byte[] data) {
        Message msg = Message.obtain(null, BufferedMessaging.MESSAGE_DATA);
        Bundle bundle = new Bundle();
        bundle.putLong("messageId", id);
        bundle.putInt("totalSize", totalSize);
        bundle.putInt("packetSize", packetSize);
        bundle.putByteArray("messageData", data);
        bundle.putBoolean("complete", true);
        msg.setData(bundle);
        return msg;
    }

    @Test
    public void malformedPacketsAreDropped() throws RemoteException {
        BufferedMessaging receiver = receiver();
        BufferedMessaging sender = sender(receiver.getReceiveMessenger());
        GojiHost.settle();
        Messenger inbox = receiver.getReceiveMessenger();
        // In turn, the packets have no data, a declared packet size larger than their 10 bytes, a
        // packet bigger than its message total, and a negative total; the last message has what
        // set to 7.
        inbox.send(packet(100, 10, 10, null));
        inbox.send(packet(101, 10, 12, new byte[10]));
        inbox.send(packet(102, 4, 8, new byte[8]));
        inbox.send(packet(103, -1, 0, new byte[0]));
        inbox.send(Message.obtain(null, 7));
        // A valid command sent afterwards must still arrive, which shows the dropped packets left
        // the receiver usable.
        sender.send(JS.obj("cmd", "after"));
        GojiHost.settle();
        assertEquals(1, received.size());
        assertEquals("after", received.get(0).getString("cmd"));
    }
}
