package com.quatatec.responsecardsdk.internal.socket;

/**
 * Hands a keypad's token to the client, which answers with the token to keep.
 */
class SocketSelfPacedTokenEvent extends SocketSelfPacedEvent {

    private String token;

    String getToken() {
        return token;
    }

    /**
     * The same field carries the outgoing token and the one the client keeps.
     */
    void setToken(String token) {
        this.token = token;
    }
}
