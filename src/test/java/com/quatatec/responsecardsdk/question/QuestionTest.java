/*
 * These tests check which receiver mode bytes each question kind asks for, and how a keypad key
 * number maps to a response string. Single-response multiple choice and true/false share one mode,
 * and numeric, short answer and essay each have their own. Multiple-response mode depends on the
 * choice type. Zero-based numeric with its boolean flag set asks for a second mode as well.
 */
package com.quatatec.responsecardsdk.question;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Receiver modes of each question kind and the key to response rule of multiple choice.
 */
public class QuestionTest {

    @Test
    public void modesPerQuestionKind() {
        assertModes(new SingleResponseMultipleChoice(MultipleChoiceType.ALPHA).getModes(), 0x6b);
        assertModes(new TrueFalse().getModes(), 0x6b);
        assertModes(new Numeric().getModes(), 0x78);
        assertModes(new ShortAnswer().getModes(), 0x94);
        assertModes(new Essay().getModes(), 0x86);
        // ALPHA gives 0x89, NUMERIC gives 0x8a whatever the flag is, and only NUMERIC_ZERO_BASED
        // with the flag true appends 0x6d.
        assertModes(new MultipleResponseMultipleChoice(MultipleChoiceType.ALPHA, true, 4)
                .getModes(), 0x89);
        assertModes(new MultipleResponseMultipleChoice(MultipleChoiceType.NUMERIC, true, 4)
                .getModes(), 0x8a);
        assertModes(new MultipleResponseMultipleChoice(MultipleChoiceType.NUMERIC_ZERO_BASED,
                false, 4).getModes(), 0x8a);
        assertModes(new MultipleResponseMultipleChoice(MultipleChoiceType.NUMERIC_ZERO_BASED,
                true, 4).getModes(), 0x8a, 0x6d);
    }

    @Test
    public void responsePerMultipleChoiceType() {
        // Key 0 stands for the tenth choice: alpha 0 gives "J" and numeric 0 gives "10".
        // Zero-based numeric shifts every key down one, so key 1 gives "0" and key 0 gives "9".
        SingleResponseMultipleChoice alpha = new SingleResponseMultipleChoice(MultipleChoiceType.ALPHA);
        assertEquals("A", alpha.getResponse(1));
        assertEquals("C", alpha.getResponse(3));
        assertEquals("J", alpha.getResponse(0));

        SingleResponseMultipleChoice numeric =
                new SingleResponseMultipleChoice(MultipleChoiceType.NUMERIC);
        assertEquals("1", numeric.getResponse(1));
        assertEquals("10", numeric.getResponse(0));

        MultipleResponseMultipleChoice zeroBased = new MultipleResponseMultipleChoice(
                MultipleChoiceType.NUMERIC_ZERO_BASED, false, 10);
        assertEquals("0", zeroBased.getResponse(1));
        assertEquals("9", zeroBased.getResponse(0));

        TrueFalse trueFalse = new TrueFalse();
        assertEquals("True", trueFalse.getResponse(1));
        assertEquals("False", trueFalse.getResponse(2));
    }

    @Test
    public void keysOutsideTheResponseCountGiveNoResponse() {
        // With four responses, key 4 is "D". Key 0 would be the tenth choice, so like 5 and -1 it
        // gives null. Default numeric stops at ten, so 11 gives null, and true/false accepts only
        // 1 and 2.
        SingleResponseMultipleChoice four = new SingleResponseMultipleChoice(MultipleChoiceType.ALPHA, 4);
        assertEquals("D", four.getResponse(4));
        assertNull(four.getResponse(5));
        assertNull(four.getResponse(0));
        assertNull(four.getResponse(-1));
        assertNull(new SingleResponseMultipleChoice(MultipleChoiceType.NUMERIC).getResponse(11));
        assertNull(new TrueFalse().getResponse(3));
        assertNull(new TrueFalse().getResponse(0));
    }

    /**
     * Takes ints so callers can write 0x8a without a cast; the narrowing cast turns values above
     * 0x7f into negative bytes that match those getModes returns.
     */
    private static void assertModes(byte[] modes, int... expected) {
        byte[] expectedBytes = new byte[expected.length];
        for (int i = 0; i < expected.length; i++) {
            expectedBytes[i] = (byte) expected[i];
        }
        assertArrayEquals(expectedBytes, modes);
    }
}
