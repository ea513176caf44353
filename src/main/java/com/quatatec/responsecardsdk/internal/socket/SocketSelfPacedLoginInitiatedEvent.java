package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.responsecardsdk.selfpaced.SelfPacedMode;

/**
 * Asks the client which self-paced mode a keypad that starts a login gets; NEW until answered.
 */
class SocketSelfPacedLoginInitiatedEvent extends SocketSelfPacedEvent {

    /**
     * With this default, an unanswered event gives NEW rather than null.
     */
    private SelfPacedMode selfPacedMode = SelfPacedMode.NEW;

    SelfPacedMode getSelfPacedMode() {
        return selfPacedMode;
    }
}
