package com.quatatec.responsecardsdk.internal;

/**
 * A frame to write to the device.
 */
class WriteMessage {

    private final byte[] message;

    WriteMessage(byte[] message) {
        // The array is kept, not copied, so it must not change after it is queued.
        this.message = message;
    }

    byte[] getMessage() {
        return message;
    }
}
