package com.quatatec.responsecardsdk.internal;

/**
 * The participant cancelled the login on a keypad. The listener is told; no reply is due.
 * <p>
 * Frame 0x81, L=29, [10]=0xe2: no data.
 */
class SelfPacedLoginCancelledEvent extends SelfPacedEvent {

    @Override
    public void send() {
        getListener().loginCancelledEvent(device);
    }

    @Override
    public byte[] getWriteMessage() {
        // Null because no reply frame is due for a cancelled login.
        return null;
    }
}
