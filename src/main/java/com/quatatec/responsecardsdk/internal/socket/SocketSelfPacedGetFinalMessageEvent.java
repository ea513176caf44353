package com.quatatec.responsecardsdk.internal.socket;

/**
 * Asks the client for the message shown on a keypad after the questions.
 */
class SocketSelfPacedGetFinalMessageEvent extends SocketSelfPacedEvent {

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
