package com.quatatec.responsecardsdk;

/**
 * Thrown when no receiver license allows self-paced mode.
 *
 */
public class SelfPacedModeNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SelfPacedModeNotSupportedException() {
        super("Self-paced mode not supported by the license");
    }
}
