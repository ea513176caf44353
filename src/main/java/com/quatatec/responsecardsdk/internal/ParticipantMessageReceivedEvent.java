package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.presentation.PresentationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A participant sent a message: a '?' question (a 12-byte single response with '?' at byte 10),
 * a single XR message with its text at bytes 12 to 27, or a multi-part message whose start part
 * gives the text length at bytes 12 to 15 and whose text parts carry 16 characters each.
 */
class ParticipantMessageReceivedEvent extends ListenerEvent {

    private static final String PARTICIPANT_QUESTION = "?";

    private String participantMessage;

    @Override
    public void parse(byte[]... messages) {
        super.parse(messages);
        // One frame is a '?' question or a single XR message. Two or more frames are the parts of
        // a multi-part message.
        if (messages.length == 1) {
            participantMessage = parseSingleMessage(messages[0]);
        } else {
            participantMessage = parseMultipleMessages(messages);
        }
    }

    private String parseSingleMessage(byte[] message) {
        if (message.length == PARTICIPANT_QUESTION_MESSAGE_LENGTH
                && message[INDEX_SINGLE_RESPONSE] == PARTICIPANT_QUESTION_RESPONSE) {
            return PARTICIPANT_QUESTION;
        }
        // A single XR message reads 16 bytes through the response character map, and trim drops
        // the padding around the text.
        return ResponseCharacterMapConverter.convertResponse(Arrays.copyOfRange(message,
                INDEX_PARTICIPANT_MESSAGE_MESSAGE_START,
                INDEX_PARTICIPANT_MESSAGE_MESSAGE_START + PARTICIPANT_MESSAGE_MESSAGE_LENGTH)).trim();
    }

    /**
     * The text parts are joined in order and cut to the length from the start part. A missing
     * or out of order part leaves the message null.
     */
    private String parseMultipleMessages(byte[]... messages) {
        int length = 0;
        List<byte[]> textParts = new ArrayList<byte[]>();
        for (byte[] message : messages) {
            if (isStartMessage(message)) {
                // The length digits may be space padded, because they are trimmed. If several
                // start parts arrive, the last one wins. A part that is not digits throws
                // NumberFormatException.
                length = Integer.parseInt(new String(Arrays.copyOfRange(message,
                        INDEX_PARTICIPANT_MESSAGE_LENGTH_START, INDEX_PARTICIPANT_MESSAGE_LENGTH_END)).trim());
            } else if (!isFinalMessage(message)) {
                // Every part that is neither a start nor a final part counts as text, in arrival
                // order.
                textParts.add(message);
            }
        }
        byte[] text = getMultiMessageBytes(textParts, length, INDEX_PARTICIPANT_MESSAGE_MESSAGE_START,
                PARTICIPANT_MESSAGE_MESSAGE_LENGTH);
        if (text == null) {
            return null;
        }
        // Math.min keeps copyOf from padding with zero bytes when the stated length is longer than
        // the joined text.
        return ResponseCharacterMapConverter.convertResponse(Arrays.copyOf(text, Math.min(length, text.length)));
    }

    @Override
    public void send() {
        PresentationListener presentationListener = HidReceiver.getPresentationListener();
        // With no listener, or a null message from a failed multi-part parse, nothing is sent.
        if (presentationListener != null && participantMessage != null) {
            presentationListener.participantMessageReceivedEvent(device, participantMessage);
        }
    }

    @Override
    public byte[] getWriteMessage() {
        return null;
    }
}
