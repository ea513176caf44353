package com.quatatec.responsecardsdk.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A message received from the device: one frame, or all parts of a multi-part message in arrival
 * order. Each frame holds only its meaningful bytes (byte 0 is its length).
 */
class ReadMessage {

    private final List<byte[]> messages;

    ReadMessage(byte[] message) {
        // The capacity is one, because exactly one frame is stored.
        messages = new ArrayList<byte[]>(1);
        messages.add(message);
    }

    ReadMessage(List<byte[]> messages) {
        // The list is kept as given, not copied, so later changes by the caller show here.
        this.messages = messages;
    }

    List<byte[]> getMessages() {
        return messages;
    }
}
