package com.quatatec.responsecardsdk.presentation;

/**
 * Thrown when the presentation setting, or one of its settings, is missing.
 *
 */
public class PresentationSettingMissingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PresentationSettingMissingException() {
        // One message covers a missing setting, a missing receiver list and a missing listener
        // alike.
        super("Presentation setting missing");
    }
}
