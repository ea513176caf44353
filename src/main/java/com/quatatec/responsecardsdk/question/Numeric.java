package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.Question;

/**
 * A question taking a number as response.
 *
 */
public class Numeric extends Question {

    private static final byte MODE = (byte) 0x78;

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
