package com.quatatec.responsecardsdk.internal.socket;

/**
 * Asks the client for the message shown on a keypad before the questions.
 */
class SocketSelfPacedGetInitialMessageEvent extends SocketSelfPacedEvent {

    /**
     * Both messages stay null until the client's answer fills them; this class has no setters.
     */
    private String topMessage;
    private String bottomMessage;

    String getTopMessage() {
        return topMessage;
    }

    String getBottomMessage() {
        return bottomMessage;
    }
}
