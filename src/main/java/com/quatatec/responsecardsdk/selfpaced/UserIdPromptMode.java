package com.quatatec.responsecardsdk.selfpaced;

/**
 * Whether a keypad asks the participant for a user id at login.
 *
 */
public enum UserIdPromptMode {
    /**
     * No user id prompt.
     */
    OFF,
    /**
     * The keypad asks for a user id, which the listener verifies.
     */
    ON
}
