package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.Question;

/**
 * A question taking a short text as response.
 *
 */
public class ShortAnswer extends Question {

    private static final byte MODE = (byte) 0x94;

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getModes() {
        // A new one-element array is built on every call, so a caller changing it cannot alter
        // this question's mode.
        return new byte[] {MODE};
    }
}
