/*
 * Moves JSONObject payloads between two processes over a pair of Android Messengers. Each payload
 * is marshalled into a Parcel, cut into packets, and reassembled on the far side. The side built
 * with a Messenger sends MESSAGE_INIT carrying its receiveMessenger, and the side built with null
 * adopts that replyTo as its sendMessenger and calls onConnectionReady. send queues the bytes and
 * sendMessageData emits one packet per call. The receiver answers each packet it stores with an
 * empty Message to replyMessenger, which frees that packet's size and sends the next packet; each
 * completed message is unmarshalled and handed to the subclass's handleCommand.
 */
package com.dralato.sdk.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.dralato.sdk.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * An class encapsulating bidirectional support to pass JSONObject objects
 * between two applications of various sizes.
 *
 * This is an internal helper class that should not be used by customers
 */
public abstract class BufferedMessaging {
    /**
     * Values of Message.what; handleMessage ignores any what above MESSAGE_CLOSE.
     */
    final static int MESSAGE_INIT = 0;
    final static int MESSAGE_DATA = 1;
    final static int MESSAGE_CLOSE = 2;

    /**
     * Null on the waiting side until MESSAGE_INIT supplies the peer's Messenger; isConnecting
     * reports exactly that.
     */
    Messenger sendMessenger;
    final Messenger receiveMessenger;
    /**
     * Set by binder death, a failed send, close, or an incoming MESSAGE_CLOSE, and never cleared;
     * once true, send, sendMessageData and handleMessage do nothing.
     */
    boolean disconnected;
    /**
     * Records whether linkToDeath succeeded, so close only unlinks a recipient that was actually
     * linked.
     */
    boolean onDeadConnectionLinked;

    /**
     * One outgoing marshalled message; bytesSent is the offset where the next packet is cut from
     * data.
     */
    static class MessageWaiting {
        byte[] data;
        long messageId;
        int bytesSent;
    }
    Vector<MessageWaiting> messagesWaiting = new Vector<MessageWaiting>();
    /**
     * Sizes of packets sent but not yet acknowledged, oldest first; each acknowledgement removes
     * the head entry.
     */
    Vector<Integer> sentMessageSizes = new Vector<Integer>();
    /**
     * Static, so ids stay unique across every instance in the process; the receiver keys partial
     * messages by them.
     */
    static long nextMessageId = 1;

    Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            PrimaryThread.run(new Runnable() {
                @Override
                public void run() {
                    // An acknowledgement with no packet outstanding is logged and dropped rather
                    // than shrinking the window.
                    if (sentMessageSizes.size() == 0)
                    {
                        Log.e("BG", "Received an unexpected acknowledgement from " + String.valueOf(this));
                        return;
                    }

                    sentMessageSizes.remove(0);
                    sendMessageData();
                }
            });
        }
    });

    /**
     * Partially received messages keyed by messageId; an entry is removed on completion or when a
     * packet for it is malformed.
     */
    HashMap<Long,ByteArrayOutputStream> incomingMessages = new HashMap<Long,ByteArrayOutputStream>();

    final IBinder.DeathRecipient onDeadConnection = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            disconnected = true;
        }
    };

    final Handler receiveHandler = new Handler(Looper.getMainLooper())
    {
        public final void handleMessage(Message msg) {
            // The Looper recycles msg once this method returns, so a copy is taken for the
            // Runnable, which may run later; the Runnable recycles the copy when done.
            final Message msgCopy = Message.obtain(msg);
            PrimaryThread.run(new Runnable() {
                @Override
                public void run() {
                    BufferedMessaging.this.handleMessage(msgCopy);
                    msgCopy.recycle();
                }
            });
        }
    };

    public BufferedMessaging(Messenger _sendMessenger)
    {
        sendMessenger = _sendMessenger;
        receiveMessenger = new Messenger(receiveHandler);
        if (sendMessenger != null) {
            try {
                sendMessenger.getBinder().linkToDeath(onDeadConnection, 0);
                onDeadConnectionLinked = true;
            } catch (RemoteException e) {
                // we're already dead
                onDeadConnection.binderDied();
            }

            // Pairing request: the peer stores initMsg.replyTo as its sendMessenger before it
            // accepts any data.
            Message initMsg = Message.obtain(null, MESSAGE_INIT);
            initMsg.replyTo = receiveMessenger;
            try {
                sendMessenger.send(initMsg);
            } catch (RemoteException e)
            {
                disconnected = true;
            }
        }
    }

    public boolean isDisconnected()
    {
        return disconnected;
    }

    boolean isConnecting()
    {
        return sendMessenger == null;
    }

    public abstract void handleCommand(JSONObject msg);
    public void onConnectionReady(){}

    /**
     * Sends commands so that one application can send commands to another.
     * @param msg JSON Data that is sent to the other side.
     */
    public void send(JSONObject msg) {
        if (disconnected) return;

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(msg, 0);

        MessageWaiting message = new MessageWaiting();
        message.messageId = nextMessageId++;
        // marshall copies the parcel's bytes into data, so the parcel can be recycled once the
        // message is queued.
        message.data = parcel.marshall();
        message.bytesSent = 0;
        messagesWaiting.add(message);

        sendMessageData();
        parcel.recycle();
    }

    private int totalBytesWaitingForAck()
    {
        int total = 0;
        for (Integer amt : sentMessageSizes)
            total += amt;
        return total;
    }

    private void sendMessageData()
    {
        if (messagesWaiting.size() == 0 || disconnected) return;

        MessageWaiting message = messagesWaiting.get(0);
        int bytesToSend = message.data.length - message.bytesSent;
        int totalSoFar = totalBytesWaitingForAck();
        // Flow control: while any packet awaits acknowledgement, the next one goes only if
        // unacknowledged bytes stay within 32768. With nothing outstanding, a packet of up to
        // 65536 bytes goes regardless. For example, a 100000-byte message sends 65536 bytes, then
        // waits for that ack before sending the last 34464.
        if (totalSoFar != 0 && totalSoFar + bytesToSend > 32768)
        {
            Log.v("BG", "Not sending message yet (still waiting for ack)");
            return;
        }

        Message msg = Message.obtain(null, MESSAGE_DATA);
        int packetSize = Math.min(65536, Math.max(0, bytesToSend));
        Bundle data = new Bundle();
        data.putLong("messageId", message.messageId);
        data.putInt("totalSize", message.data.length);
        data.putInt("packetSize", packetSize);
        data.putByteArray("messageData", Arrays.copyOfRange(message.data, message.bytesSent, message.bytesSent + packetSize));
        message.bytesSent += packetSize;
        // The receiver relies on this flag, not on totalSize, to know when to unmarshal.
        boolean complete = message.bytesSent == message.data.length;
        data.putBoolean("complete", complete);

        // Recorded before sending so the matching acknowledgement has an entry to remove; a
        // finished message leaves the queue so the next call starts on the following one.
        sentMessageSizes.add(packetSize);
        if (complete)
            messagesWaiting.remove(0);

        // Acknowledgements for this packet come back to replyMessenger, which drives the next
        // sendMessageData.
        msg.replyTo = replyMessenger;
        msg.setData(data);
        try {
            sendMessenger.send(msg);
        } catch (RemoteException e)
        {
            disconnected = true;
        }
    }

    public void close()
    {
        // Set first so that no further sends or incoming packets are processed; the MESSAGE_CLOSE
        // notice to the peer is best effort, and its failure is ignored.
        disconnected = true;
        if (sendMessenger != null) {
            Message msg = Message.obtain(null, MESSAGE_CLOSE);
            try {
                sendMessenger.send(msg);
            } catch (RemoteException e)
            {

            }
            if (onDeadConnectionLinked) {
                sendMessenger.getBinder().unlinkToDeath(onDeadConnection, 0);
                onDeadConnectionLinked = false;
            }
        }
    }

    public Messenger getReceiveMessenger()
    {
        return receiveMessenger;
    }

    /**
     * Processes an incoming message: pairing, closing, or a data packet. Once all packets
     * of a message have arrived, the message is unmarshalled and passed to handleCommand.
     */
    private final void handleMessage(Message msg) {
        if (disconnected) return;
        if (msg.what > MESSAGE_CLOSE) return;
        if (msg.what == MESSAGE_CLOSE) {
            Log.i("BG", "The message socket is closing.");
            disconnected = true;
            return;
        }

        // Waiting side: before pairing, the only message accepted is MESSAGE_INIT.
        if (sendMessenger == null)
        {
            // this is the client in a new service

            if (msg.what != MESSAGE_INIT) {
                Log.e("BG", "Malformed BufferedMessage: expected MESSAGE_INIT, got " + msg.what);
                return;
            }

            Log.v("BG", "Client: received replyTo");
            if (msg.replyTo == null)
                throw new IllegalStateException("Received a pairing message, but replyTo was null");
            sendMessenger = msg.replyTo;
            onConnectionReady();
            return;
        }

        if (msg.what != MESSAGE_DATA) {
            Log.e("BG", "Malformed BufferedMessage: expected MESSAGE_DATA, got " + msg.what);
            return;
        }
        Bundle data = msg.getData();

        // read the message data in
        long messageId = data.getLong("messageId");
        int totalSize = data.getInt("totalSize");
        int packetSize = data.getInt("packetSize");
        byte[] messageData = data.getByteArray("messageData");
        if (messageData == null) {
            Log.e("BG", "Malformed BufferedMessage: missing messageData");
            return;
        }
        // Invalid sizes also discard any bytes already buffered for this id.
        if (totalSize < 0 || packetSize < 0 || packetSize > messageData.length) {
            Log.e("BG", "Malformed BufferedMessage: invalid sizes " + totalSize + "/" + packetSize);
            incomingMessages.remove(messageId);
            return;
        }

        ByteArrayOutputStream out = incomingMessages.get(messageId);
        if (out == null) {
            out = new ByteArrayOutputStream();
            incomingMessages.put(messageId, out);
        }
        // Rejects a packet that would push the buffer past the declared totalSize; for example,
        // with totalSize 100 and 80 bytes buffered, a packetSize of 30 fails because 30 > 20.
        if (packetSize > totalSize - out.size()) {
            Log.e("BG", "Malformed BufferedMessage: data exceeds totalSize " + totalSize);
            incomingMessages.remove(messageId);
            return;
        }

        out.write(messageData, 0, packetSize);
        try {
            // Acknowledges every stored packet, including the last one, so the sender can release
            // its window and send the next packet.
            msg.replyTo.send(new Message());
        } catch (RemoteException e)
        {

        }
        boolean complete = data.getBoolean("complete");
        if (!complete) return;

        incomingMessages.remove(messageId);
        byte[] result = out.toByteArray();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(result, 0, result.length);
        // unmarshall leaves the read position at the end of the data, so it is reset before
        // readParcelable.
        parcel.setDataPosition(0);
        JSONObject incomingData = parcel.readParcelable(getClass().getClassLoader());
        handleCommand(incomingData);
        parcel.recycle();
    }
}
