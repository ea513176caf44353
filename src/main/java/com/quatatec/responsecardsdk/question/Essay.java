package com.quatatec.responsecardsdk.question;

import com.quatatec.responsecardsdk.internal.Question;

/**
 * A question taking a long text as response, sent by the device in several parts.
 *
 */
public class Essay extends Question {

    private static final byte MODE = (byte) 0x86;

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getModes() {
        // A new array on each call, so a caller that changes it does not affect later calls.
        return new byte[] {MODE};
    }
}
