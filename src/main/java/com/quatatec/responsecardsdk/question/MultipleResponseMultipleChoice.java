package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.BaseMultipleChoice;

/**
 * A multiple choice question taking several responses per device.
 *
 */
public class MultipleResponseMultipleChoice extends BaseMultipleChoice {

    private static final byte DEVICE_MULTI_RESPONSE_ALPHA = (byte) 0x89;
    private static final byte DEVICE_MULTI_RESPONSE_NUMERIC = (byte) 0x8a;
    private static final byte DEVICE_MULTI_RESPONSE_XR = (byte) 0x6d;

    private final boolean allowDuplicates;

    /**
     * Creates a question.
     * @param type The kind of responses
     * @param allowDuplicates Whether the same key may be given more than once
     * @param responseCount The number of valid responses, counted from the key '1'
     */
    public MultipleResponseMultipleChoice(MultipleChoiceType type, boolean allowDuplicates,
            int responseCount) {
        super(type, responseCount);
        this.allowDuplicates = allowDuplicates;
    }

    /**
     * Determines whether the same key may be given more than once
     * @return True if duplicates are allowed, false otherwise
     */
    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    /**
     * {@inheritDoc} Duplicate responses are only collected for NUMERIC_ZERO_BASED questions.
     */
    @Override
    public byte[] getModes() {
        // NUMERIC and NUMERIC_ZERO_BASED share the numeric mode; only ALPHA gets its own.
        byte multiResponseMode = (getType() == MultipleChoiceType.ALPHA)
                ? DEVICE_MULTI_RESPONSE_ALPHA : DEVICE_MULTI_RESPONSE_NUMERIC;
        // Both conditions are needed. With ALPHA or NUMERIC, allowDuplicates makes no difference
        // to the modes returned.
        if (getType() == MultipleChoiceType.NUMERIC_ZERO_BASED && allowDuplicates) {
            // The XR mode is added after the numeric mode and does not replace it.
            return new byte[] {multiResponseMode, DEVICE_MULTI_RESPONSE_XR};
        }
        // A new array on each call, so a caller that changes it does not affect later calls.
        return new byte[] {multiResponseMode};
    }
}
