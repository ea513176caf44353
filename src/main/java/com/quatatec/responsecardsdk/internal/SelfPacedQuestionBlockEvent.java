package com.quatatec.responsecardsdk.internal;

import java.util.Arrays;

/**
 * A keypad asks for a block of its questions: block r holds questions 12r+1 to 12r+12. The
 * listener is asked for the question list if the keypad has none yet.
 * <p>
 * Frame 0x87, L=29: [12] block number r (from 0).
 * <p>
 * Reply [10]=0x87: [11] block number, [12..35] two bytes per question: the question's last mode
 * byte (Question.getModes, for example 0x6b single response; for a zero-based question with
 * duplicates the 0x6d mode) and its response count (multiple choice; 0 otherwise). Questions past
 * the end of the list stay spaces.
 */
class SelfPacedQuestionBlockEvent extends SelfPacedEvent {

    /**
     * Twelve questions at two bytes each fill the 24-byte field [12..35].
     */
    private static final int QUESTIONS_PER_BLOCK = 12;

    private int block;
    private byte[] questionBlock;

    @Override
    public void parse(byte[]... messages) {
        super.parse(messages);
        // Read unsigned, so block 2 covers questions 25 to 36.
        block = messages[0][INDEX_SELF_PACED_QUESTION_RANGE] & 0xFF;
    }

    @Override
    public void send() {
        questionBlock = new byte[QUESTIONS_PER_BLOCK * 2];
        // Slots for questions past the end of the list keep these spaces.
        Arrays.fill(questionBlock, SPACE);
        for (int i = 0; i < QUESTIONS_PER_BLOCK; i++) {
            Question question = getQuestion(block * QUESTIONS_PER_BLOCK + i + 1);
            if (question != null) {
                byte[] modes = question.getModes();
                // Only the last mode byte is sent. A question that is not multiple choice gets a
                // response count of 0.
                questionBlock[2 * i] = modes[modes.length - 1];
                questionBlock[2 * i + 1] = (byte) ((question instanceof BaseMultipleChoice)
                        ? ((BaseMultipleChoice) question).getResponseCount() : 0);
            }
        }
    }

    @Override
    public byte[] getWriteMessage() {
        byte[] message = createWriteMessage(SELF_PACED_QUESTION_BLOCK);
        // Echoes the requested block. The value fits because it was read from a single byte.
        message[INDEX_SELF_PACED_RESPONSE_QUESTION_RANGE] = (byte) block;
        System.arraycopy(questionBlock, 0, message, INDEX_SELF_PACED_QUESTION_BLOCK_START, questionBlock.length);
        return message;
    }
}
