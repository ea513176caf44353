package com.quatatec.responsecardsdk.internal.socket;

/**
 * Asks the client whether a question list version is valid; false until answered.
 */
class SocketSelfPacedValidVersionEvent extends SocketSelfPacedEvent {

    private String version;
    /**
     * Defaults to false, so an unanswered request counts as an invalid version.
     */
    private boolean valid;

    void setVersion(String version) {
        this.version = version;
    }

    boolean isValid() {
        return valid;
    }
}
