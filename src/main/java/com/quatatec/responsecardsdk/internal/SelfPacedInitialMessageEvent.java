package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.selfpaced.DisplayMessage;

/**
 * A keypad asks for the message shown before the questions. The listener is asked only when the
 * setting shows an initial message; otherwise the reply is blank.
 * <p>
 * Frame 0x81, L=29, [10]=0xf7: no data.
 * <p>
 * Reply [10]=0xf7: [11..26] bottom line (16 characters), [27..36] top line (10 characters).
 */
class SelfPacedInitialMessageEvent extends SelfPacedEvent {

    /**
     * Null when the setting hides the initial message or when the listener returns null.
     */
    private DisplayMessage displayMessage;

    @Override
    public void send() {
        if (selfPacedSetting.isDisplayInitialMessage()) {
            displayMessage = getListener().getInitialMessage(device);
        }
    }

    @Override
    public byte[] getWriteMessage() {
        byte[] message = createWriteMessage(SELF_PACED_INITIAL_MESSAGE);
        // Without a message only the bare reply frame is written, so the reply stays blank.
        if (displayMessage != null) {
            // Each line is limited to its own maximum, 16 characters at the bottom and 10 at the
            // top. The two ranges do not overlap, so their order does not matter.
            putText(message, INDEX_SELF_PACED_INITIAL_MESSAGE_BOTTOM_START, displayMessage.getBottomMessage(),
                    SELF_PACED_MAX_SIZE_INITIAL_BOTTOM_MESSAGE);
            putText(message, INDEX_SELF_PACED_INITIAL_MESSAGE_TOP_START, displayMessage.getTopMessage(),
                    SELF_PACED_MAX_SIZE_INITIAL_TOP_MESSAGE);
        }
        return message;
    }
}
