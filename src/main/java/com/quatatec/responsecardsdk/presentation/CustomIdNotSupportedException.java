package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

/**
 * Thrown when the firmware of some receivers does not support custom ids.
 *
 */
public class CustomIdNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message names every receiver given, with its model and firmware version.
     * @param unsupportedReceivers The receivers without support
     */
    public CustomIdNotSupportedException(List<Receiver> unsupportedReceivers) {
        // Uses the receiver listing of ParticipantLoginsNotSupportedException, so both messages
        // name receivers the same way. An empty list leaves nothing after the colon.
        super("Custom id not supported by receivers: "
                + ParticipantLoginsNotSupportedException.describe(unsupportedReceivers));
    }
}
