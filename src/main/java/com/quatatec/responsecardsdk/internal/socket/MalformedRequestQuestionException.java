package com.quatatec.responsecardsdk.internal.socket;

/**
 * Thrown when a RequestQuestion cannot be turned into a Question.
 */
class MalformedRequestQuestionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * When thrown from getQuestionFromRequest, the message names the rejected question type.
     */
    MalformedRequestQuestionException(String message) {
        super(message);
    }
}
