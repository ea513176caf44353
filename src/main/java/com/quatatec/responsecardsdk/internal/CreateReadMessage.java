package com.quatatec.responsecardsdk.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns raw input reports into read messages. A report is cut to the length in its byte 0. The
 * parts of a multi-part message (essay, participant message, self-paced final send and self-paced
 * multi-part responses) are collected per device id and command, from the start part (bytes 10
 * and 11 zero) to the final part (both 0xFF), and queued as one message.
 */
class CreateReadMessage implements Runnable, MessageProperties {

    /**
     * LOGGER.debug is called with no interrupt flag restored, since the loop is about to end
     * anyway.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateReadMessage.class);

    /**
     * The shortest message that still holds both multi-part marker bytes, so isMultiPart can index
     * them.
     */
    private static final int MIN_MULTI_PART_LENGTH = INDEX_START_MULTI_MESSAGE_2 + 1;

    private final HidReceiver hidReceiver;

    private final BlockingQueue<byte[]> rawQueue;

    private final BlockingQueue<ReadMessage> readQueue;

    /** Open multi-part messages by device id and command. */
    private final Map<String, List<byte[]>> multiParts = new HashMap<String, List<byte[]>>();

    CreateReadMessage(HidReceiver hidReceiver, BlockingQueue<byte[]> rawQueue,
            BlockingQueue<ReadMessage> readQueue) {
        this.hidReceiver = hidReceiver;
        this.rawQueue = rawQueue;
        this.readQueue = readQueue;
    }

    /**
     * Runs until interrupted, then counts down the read/write latch.
     */
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                createReadMessage(rawQueue.take());
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Read message creator interrupted");
        } finally {
            // Runs on interrupt and on any runtime exception alike, so the shutdown latch chain in
            // HidReceiver always gets this worker's count.
            hidReceiver.decrementReadWriteLatch();
        }
    }

    private void createReadMessage(byte[] report) {
        // The length byte is read unsigned, so 0x80 to 0xFF mean 128 to 255. It is then capped at
        // the buffer size, so copyOf never pads with zeros. For example, 0x40 on a 65-byte report
        // gives 64 bytes.
        int size = Math.min(report[INDEX_HID_PACKET_SIZE] & 0xFF, report.length);
        // Anything shorter than a family and a command byte carries nothing to parse.
        if (size < INDEX_COMMAND + 1) {
            return;
        }
        byte[] message = Arrays.copyOf(report, size);

        if (!isMultiPart(message)) {
            readQueue.offer(new ReadMessage(message));
            return;
        }

        // Parts are kept apart per device and per command. The command is appended as a signed
        // decimal number.
        String key = new String(Arrays.copyOfRange(message, INDEX_START_DEVICE_ID, INDEX_END_DEVICE_ID))
                + message[INDEX_COMMAND];
        byte first = message[INDEX_START_MULTI_MESSAGE_1];
        byte second = message[INDEX_START_MULTI_MESSAGE_2];
        if (first == MULTIPLE_MESSAGES_START_MESSAGE && second == MULTIPLE_MESSAGES_START_MESSAGE) {
            List<byte[]> parts = new ArrayList<byte[]>();
            parts.add(message);
            // This replaces any unfinished list under the same key, so a repeated start part drops
            // the earlier parts.
            multiParts.put(key, parts);
        } else {
            List<byte[]> parts = multiParts.get(key);
            if (parts == null) {
                LOGGER.warn("Dropped a message part without its start part");
                return;
            }
            parts.add(message);
            // The final part is added before the list leaves the map, so the queued message
            // includes it. Middle parts wait in the map until a final part arrives.
            if (first == MULTIPLE_MESSAGES_FINAL_MESSAGE && second == MULTIPLE_MESSAGES_FINAL_MESSAGE) {
                multiParts.remove(key);
                readQueue.offer(new ReadMessage(parts));
            }
        }
    }

    private boolean isMultiPart(byte[] message) {
        if (message.length < MIN_MULTI_PART_LENGTH || message[PROTOCOL_INDEX] != STX) {
            return false;
        }
        byte command = message[INDEX_COMMAND];
        if (command == ESSAY || command == SELF_PACED_FINAL_SEND || command == MODE_PARTICIPANT_MESSAGE) {
            return true;
        }
        if (command == SELF_PACED_RESPONSE) {
            byte first = message[INDEX_START_MULTI_MESSAGE_1];
            byte second = message[INDEX_START_MULTI_MESSAGE_2];
            return (first == MULTIPLE_MESSAGES_START_MESSAGE && second == MULTIPLE_MESSAGES_START_MESSAGE)
                    || (first == MULTIPLE_MESSAGES_FINAL_MESSAGE && second == MULTIPLE_MESSAGES_FINAL_MESSAGE)
                    || (first & 0xFF) < SPACE;
        }
        return false;
    }
}
