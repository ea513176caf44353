package com.quatatec.responsecardsdk.internal.socket;

/**
 * Asks the client for the question list a keypad answers; null until answered.
 */
class SocketSelfPacedGetQuestionListEvent extends SocketSelfPacedEvent {

    private RequestQuestionList questionList;

    /**
     * Callers must handle null, since the field stays null when no answer came.
     */
    RequestQuestionList getQuestionList() {
        return questionList;
    }
}
