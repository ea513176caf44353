package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.question.MultipleChoiceType;

/**
 * Base class for multiple choice questions. Turns the keys pressed on a device into responses.
 *
 */
public abstract class BaseMultipleChoice extends Question {

    /**
     * Devices have ten answer keys; the key '0' is the tenth one.
     */
    private static final int ZERO_KEY_VALUE = 10;

    private final MultipleChoiceType type;
    private final int responseCount;

    /**
     * Neither argument is checked. A responseCount of 0 or less makes getResponse return null for
     * every key.
     */
    protected BaseMultipleChoice(MultipleChoiceType type, int responseCount) {
        this.type = type;
        this.responseCount = responseCount;
    }

    /**
     * Get the kind of responses of the question
     * @return The multiple choice type
     */
    public MultipleChoiceType getType() {
        return type;
    }

    /**
     * Get the number of valid responses, counted from the key '1'
     * @return The number of responses
     */
    public int getResponseCount() {
        return responseCount;
    }

    /**
     * Get the response for a key value. For example, key value 3 gives "C" for ALPHA, "3" for
     * NUMERIC and "2" for NUMERIC_ZERO_BASED; key value 0 (the key '0') counts as 10.
     * @param keyValue The numeric value of the key pressed, as Character.getNumericValue gives it
     * @return The response, or null if the key is outside the response count
     */
    public String getResponse(int keyValue) {
        int key = (keyValue == 0) ? ZERO_KEY_VALUE : keyValue;
        // With responseCount 4, key value 5 returns null. The key '0' returns null unless
        // responseCount is at least 10. Character.getNumericValue gives -1 for a non-numeric key,
        // which also returns null.
        if (key < 1 || key > responseCount) {
            return null;
        }
        String response;
        switch (type) {
        case ALPHA:
            response = String.valueOf((char) ('A' + key - 1));
            break;
        case NUMERIC_ZERO_BASED:
            response = String.valueOf(key - 1);
            break;
        // Every type other than ALPHA and NUMERIC_ZERO_BASED returns the key number itself, so key
        // '0' gives "10".
        default:
            response = String.valueOf(key);
            break;
        }
        return response;
    }
}
