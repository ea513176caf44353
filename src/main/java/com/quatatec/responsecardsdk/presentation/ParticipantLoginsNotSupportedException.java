package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

/**
 * Thrown when the firmware of some receivers does not support participant logins.
 *
 */
public class ParticipantLoginsNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message names every receiver given, with its model and firmware version.
     * @param unsupportedReceivers The receivers without support
     */
    public ParticipantLoginsNotSupportedException(List<Receiver> unsupportedReceivers) {
        super("Participant logins not supported by receivers: " + describe(unsupportedReceivers));
    }

    /**
     * Names each receiver with its model and firmware version; also used by
     * CustomIdNotSupportedException.
     */
    static String describe(List<Receiver> receivers) {
        StringBuilder builder = new StringBuilder();
        for (Receiver receiver : receivers) {
            // The separator goes before every entry but the first, so nothing trails the last
            // receiver.
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // Example: id R1, model M and firmware 0.3.0 give "R1 (M 0.3.0)"; two such receivers
            // are joined by ", ". A null field prints as "null".
            builder.append(receiver.getId()).append(" (").append(receiver.getModel())
                    .append(' ').append(receiver.getFirmwareVersion()).append(')');
        }
        return builder.toString();
    }
}
