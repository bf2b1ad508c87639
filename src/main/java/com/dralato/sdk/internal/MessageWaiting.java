package com.dralato.sdk.internal;

class MessageWaiting {
    long messageId;
    int bytesSent;
    byte[] data;
}
