package com.quatatec.responsecardsdk.selfpaced;

/**
 * The keys a keypad accepts when the participant types a user id or a version.
 *
 */
public enum KeypadInputMode {
    /**
     * Letters and digits.
     */
    ALPHA_NUMERIC,
    /**
     * Digits only.
     */
    NUMERIC
}
