package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.BaseMultipleChoice;

/**
 * A multiple choice question taking one response per device.
 *
 */
public class SingleResponseMultipleChoice extends BaseMultipleChoice {

    /**
     * TrueFalse reports this same mode byte as its only mode.
     */
    private static final byte DEVICE_SINGLE_RESPONSE = (byte) 0x6b;
    /**
     * Without a response count, all ten keys of a device are valid.
     */
    private static final int DEFAULT_RESPONSE_COUNT = 10;

    /**
     * Creates a question accepting all ten keys.
     * @param type The kind of responses
     */
    public SingleResponseMultipleChoice(MultipleChoiceType type) {
        // The one-argument form goes through the same constructor, so a default question gets a
        // response count of 10.
        this(type, DEFAULT_RESPONSE_COUNT);
    }

    /**
     * Creates a question.
     * @param type The kind of responses
     * @param responseCount The number of valid responses, counted from the key '1'
     */
    public SingleResponseMultipleChoice(MultipleChoiceType type, int responseCount) {
        super(type, responseCount);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getModes() {
        return new byte[] {DEVICE_SINGLE_RESPONSE};
    }
}
