package com.quatatec.responsecardsdk.selfpaced;

/**
 * Whether a keypad shows a final message after it has sent its answers.
 *
 */
public enum FinalMessageMode {
    /**
     * No final message.
     */
    OFF,
    /**
     * The keypad shows the final message the listener gives.
     */
    ON
}
