package com.quatatec.responsecardsdk.selfpaced;

/**
 * What a keypad that starts a login gets: a new session, or the session it already holds.
 *
 */
public enum SelfPacedMode {
    /**
     * A new session: the keypad starts with no answers and gets a new token.
     */
    NEW,
    /**
     * The keypad goes on with the session of its last token and keeps its answers.
     */
    RESUME
}
