package com.quatatec.responsecardsdk.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A keypad sends an essay answer in a multi-part group (see {@link SelfPacedEvent}). The text is
 * kept for the final send; no reply is due. A group with a bad length or missing parts is dropped.
 * <p>
 * Frames 0x82, L=29: start part [12..15] text length (4 ASCII digits), [16] question number (from
 * 1); data parts [12..27] text; final part.
 */
class SelfPacedEssayResponseReceivedEvent extends SelfPacedEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelfPacedEssayResponseReceivedEvent.class);

    private int questionNumber;
    private byte[] answer;

    @Override
    public void parse(byte[]... messages) {
        super.parse(messages);
        // Masked with 0xFF, so question numbers above 127 stay positive.
        questionNumber = messages[0][INDEX_SELF_PACED_ESSAY_QUESTION_NUMBER] & 0xFF;
        // A length of -1 (no start part, or a length that is not a number) makes getMultiPartData
        // return null, so send() drops the group.
        answer = getMultiPartData(messages, getMultiPartLength(messages));
    }

    @Override
    public void send() {
        if (answer != null) {
            putAnswer(questionNumber, answer);
        } else {
            LOGGER.warn("Dropped incomplete essay response from device " + device.getId());
        }
    }

    @Override
    public byte[] getWriteMessage() {
        return null;
    }
}
