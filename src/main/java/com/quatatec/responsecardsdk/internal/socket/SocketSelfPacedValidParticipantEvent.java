package com.quatatec.responsecardsdk.internal.socket;

/**
 * Asks the client whether a participant id is valid; false until answered.
 */
class SocketSelfPacedValidParticipantEvent extends SocketSelfPacedEvent {

    private String participantId;
    /**
     * Defaults to false, so an unanswered request counts as an invalid participant.
     */
    private boolean valid;

    void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    boolean isValid() {
        return valid;
    }
}
