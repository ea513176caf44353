package com.quatatec.responsecardsdk.internal;

/**
 * A keypad has logged in and waits for the questions to start. The listener is told; no reply is due.
 * <p>
 * Frame 0x81, L=29, [10]=0xe1: no data.
 */
class SelfPacedWaitingToStartEvent extends SelfPacedEvent {

    @Override
    public void send() {
        getListener().waitingToStartEvent(device);
    }

    @Override
    public byte[] getWriteMessage() {
        // Null because no reply frame is due.
        return null;
    }
}
