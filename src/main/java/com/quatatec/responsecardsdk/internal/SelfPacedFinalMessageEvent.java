package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.selfpaced.DisplayMessage;
import com.quatatec.responsecardsdk.selfpaced.FinalMessageMode;

/**
 * A keypad asks for the message shown after its answers are sent. The listener is asked only when
 * the setting shows a final message; otherwise the reply is blank.
 * <p>
 * Frame 0x81, L=29, [10]=0xf6: no data.
 * <p>
 * Reply [10]=0xf6: [11..26] top line (16 characters), [27..36] bottom line (10 characters).
 */
class SelfPacedFinalMessageEvent extends SelfPacedEvent {

    private DisplayMessage displayMessage;

    @Override
    public void send() {
        // selfPacedSetting must be set before send(). With OFF, the listener is not asked and the
        // reply stays blank.
        if (selfPacedSetting.getDisplayFinalMessage() != FinalMessageMode.OFF) {
            displayMessage = getListener().getFinalMessage(device);
        }
    }

    @Override
    public byte[] getWriteMessage() {
        byte[] message = createWriteMessage(SELF_PACED_FINAL_MESSAGE);
        // A null message, from OFF or from the listener, leaves both lines as spaces. A null line
        // in a message also stays blank.
        if (displayMessage != null) {
            putText(message, INDEX_SELF_PACED_FINAL_MESSAGE_TOP_START, displayMessage.getTopMessage(),
                    SELF_PACED_MAX_SIZE_FINAL_TOP_MESSAGE);
            putText(message, INDEX_SELF_PACED_FINAL_MESSAGE_BOTTOM_START, displayMessage.getBottomMessage(),
                    SELF_PACED_MAX_SIZE_FINAL_BOTTOM_MESSAGE);
        }
        return message;
    }
}
