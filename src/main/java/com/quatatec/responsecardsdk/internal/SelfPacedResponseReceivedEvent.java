package com.quatatec.responsecardsdk.internal;

import java.util.Arrays;

/**
 * A keypad sends the answer to one question. The answer is read as the question of the keypad's
 * question list expects and kept for the final send; no reply is due.
 * <p>
 * Frame 0x82, L=29: [10] the keypad's response mode (0x20 or more, so the frame is not a
 * multi-part one), [11] question number (from 1), [12..27] answer: the keys of a multiple choice
 * answer, or text (space padded).
 */
class SelfPacedResponseReceivedEvent extends SelfPacedEvent {

    private int questionNumber;
    private byte[] answer;

    @Override
    public void parse(byte[]... messages) {
        super.parse(messages);
        // Read unsigned. Numbering starts at 1.
        questionNumber = messages[0][INDEX_SELF_PACED_QUESTION_NUMBER] & 0xFF;
        // The end index is exclusive. The raw bytes are kept, and putAnswer decides how to read
        // them from the keypad's question list.
        answer = Arrays.copyOfRange(messages[0], INDEX_SELF_PACED_QUESTION_RESPONSE_START,
                INDEX_SELF_PACED_QUESTION_RESPONSE_END);
    }

    @Override
    public void send() {
        putAnswer(questionNumber, answer);
    }

    @Override
    public byte[] getWriteMessage() {
        // Null because no reply frame is due.
        return null;
    }
}
