package com.quatatec.responsecardsdk.internal;

/**
 * Base class for all questions.
 *
 */
public abstract class Question {

    /**
     * Get the receiver response modes to enable for this question.
     * @return The mode bytes, a new array on every call
     */
    public abstract byte[] getModes();
}
