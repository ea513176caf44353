package com.quatatec.responsecardsdk;

/**
 * Thrown when no receiver license allows presentation mode.
 *
 */
public class PresentationModeNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed, and no cause is carried.
     */
    public PresentationModeNotSupportedException() {
        super("Presentation mode not supported by the license");
    }
}
