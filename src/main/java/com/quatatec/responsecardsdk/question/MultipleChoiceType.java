package com.quatatec.responsecardsdk.question;

/**
 * The kind of responses of a multiple choice question.
 *
 */
public enum MultipleChoiceType {
    /**
     * Responses are letters: the key '1' gives "A", '2' gives "B" and so on.
     */
    ALPHA,
    /**
     * Responses are numbers from 1: the key '1' gives "1".
     */
    NUMERIC,
    /**
     * Responses are numbers from 0: the key '1' gives "0".
     */
    NUMERIC_ZERO_BASED;
}
