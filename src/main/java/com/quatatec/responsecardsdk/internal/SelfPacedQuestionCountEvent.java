package com.quatatec.responsecardsdk.internal;

/**
 * A keypad asks how many questions it has. The listener is asked for the question list if the
 * keypad has none yet.
 * <p>
 * Frame 0x81, L=29, [10]=0xf4: no data.
 * <p>
 * Reply [10]=0xf4: [13] question count as a byte (0 without a list, at most 255).
 */
class SelfPacedQuestionCountEvent extends SelfPacedEvent {

    private static final int MAX_QUESTION_COUNT = 0xFF;

    private int questionCount;

    @Override
    public void send() {
        // Clamped because the count travels in one byte: 300 questions are reported as 255 and
        // written as 0xFF.
        questionCount = Math.min(getQuestionCount(), MAX_QUESTION_COUNT);
    }

    @Override
    public byte[] getWriteMessage() {
        byte[] message = createWriteMessage(SELF_PACED_QUESTION_COUNT);
        message[INDEX_SELF_PACED_QUESTION_COUNT_START] = (byte) questionCount;
        return message;
    }
}
