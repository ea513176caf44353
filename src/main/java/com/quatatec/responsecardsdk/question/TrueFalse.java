package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.BaseMultipleChoice;

/**
 * A true or false question: the key '1' answers "True", the key '2' answers "False".
 *
 */
public class TrueFalse extends BaseMultipleChoice {

    private static final byte DEVICE_SINGLE_RESPONSE = (byte) 0x6b;
    private static final String TRUE = "True";
    private static final String FALSE = "False";

    /**
     * Creates a true or false question.
     */
    public TrueFalse() {
        // Two valid numeric responses, the keys 1 and 2, which are exactly the cases handled in
        // getResponse.
        super(MultipleChoiceType.NUMERIC, 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getModes() {
        return new byte[] {DEVICE_SINGLE_RESPONSE};
    }

    /**
     * Get the response for a key value.
     * @param keyValue The numeric value of the key pressed
     * @return "True" for 1, "False" for 2, null for any other key
     */
    @Override
    public String getResponse(int keyValue) {
        String response;
        // Any key other than 1 or 2 gives null instead of an exception, whatever the response
        // count.
        switch (keyValue) {
        case 1:
            response = TRUE;
            break;
        case 2:
            response = FALSE;
            break;
        default:
            response = null;
            break;
        }
        return response;
    }
}
