package com.quatatec.responsecardsdk.internal.socket;

/**
 * The kinds of question a client may ask for over the socket.
 */
enum RequestQuestionType {
    /**
     * Only the two MULTIPLE_CHOICE constants use the multiple choice fields of RequestQuestion.
     */
    MULTIPLE_CHOICE_SINGLE,
    MULTIPLE_CHOICE_MULTIPLE,
    ESSAY,
    TRUE_FALSE,
    SHORT_ANSWER,
    NUMERIC;
}
