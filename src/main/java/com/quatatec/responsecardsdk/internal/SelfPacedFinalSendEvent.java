package com.quatatec.responsecardsdk.internal;

import java.util.Arrays;

/**
 * A keypad sends all its answers in a multi-part group (see {@link SelfPacedEvent}). When the
 * checksum matches, the answers are kept with those received before (a final send answer replaces
 * an earlier one) and the listener gets one response per question; otherwise the listener is not
 * called and the keypad is told to send again.
 * <p>
 * Frames 0x76, L=29: start part [12..15] data length (4 ASCII digits); data parts [12..27] data;
 * final part [15] checksum, the low 8 bits of the sum of the data bytes. The data are records
 * separated by 0x1c, each [question number byte][answer bytes] with the answer as in
 * {@link SelfPacedResponseReceivedEvent}.
 * <p>
 * Reply [10]=0x76: [11] 0x02 valid / 0x01 invalid.
 */
class SelfPacedFinalSendEvent extends SelfPacedEvent {

    private byte[] data;
    private Byte checksum;
    private boolean valid;

    @Override
    public void parse(byte[]... messages) {
        super.parse(messages);
        data = getMultiPartData(messages, getMultiPartLength(messages));
        for (byte[] message : messages) {
            if (isFinalMessage(message)) {
                // If several final parts are present, the last one's checksum is used.
                checksum = message[INDEX_SELF_PACED_CHECKSUM];
            }
        }
    }

    @Override
    public void send() {
        // valid is only set here, so a reply built before send() reports INVALID. Without a final
        // part the checksum is null and the group is rejected.
        valid = checksum != null && isValidChecksum(data, checksum);
        if (valid) {
            int start = 0;
            while (start < data.length) {
                // The first byte of each record is its question number, read unsigned.
                int questionNumber = data[start] & 0xFF;
                int end = start + 1;
                // The last record needs no trailing delimiter; the data end closes it.
                while (end < data.length && data[end] != SELF_PACED_RESPONSE_DELIMITER) {
                    end++;
                }
                putAnswer(questionNumber, Arrays.copyOfRange(data, start + 1, end));
                // This skips the delimiter. For example, [1,'A',0x1c,2,'B'] gives question 1 "A"
                // and question 2 "B".
                start = end + 1;
            }
            // The listener gets every answer stored for the device, including those from earlier
            // self-paced responses.
            getListener().finalSendEvent(device, getResponses());
        }
    }

    @Override
    public byte[] getWriteMessage() {
        byte[] message = createWriteMessage(SELF_PACED_FINAL_SEND);
        message[INDEX_SELF_PACED_RESPONSE_FINAL_SEND_IS_VALID] = valid ? VALID : INVALID;
        return message;
    }
}
