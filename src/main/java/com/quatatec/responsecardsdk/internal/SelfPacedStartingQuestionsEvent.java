package com.quatatec.responsecardsdk.internal;

/**
 * A keypad starts on the questions. The listener is told; no reply is due.
 * <p>
 * Frame 0x81, L=29, [10]=0xe3: no data.
 */
class SelfPacedStartingQuestionsEvent extends SelfPacedEvent {

    @Override
    public void send() {
        getListener().startingQuestionsEvent(device);
    }

    @Override
    public byte[] getWriteMessage() {
        // Null because no reply frame is due.
        return null;
    }
}
