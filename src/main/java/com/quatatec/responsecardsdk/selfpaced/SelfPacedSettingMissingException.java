package com.quatatec.responsecardsdk.selfpaced;

/**
 * Thrown when the self-paced setting, or one of its settings, is missing.
 *
 */
public class SelfPacedSettingMissingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The same message covers a missing setting, missing receivers and a missing listener.
     */
    public SelfPacedSettingMissingException() {
        super("Self-paced setting missing");
    }
}
