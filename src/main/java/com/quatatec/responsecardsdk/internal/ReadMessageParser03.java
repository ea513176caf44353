package com.quatatec.responsecardsdk.internal;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsing for version 3 communication messages: the protocol packets {L, 0x04, 0x00, command,
 * data...} answering lock, unlock, device id, version, license format and channel-in-use
 * requests. Every other message is parsed as for the 02 model.
 */
class ReadMessageParser03 extends ReadMessageParser02 {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadMessageParser03.class);

    ReadMessageParser03(HidReceiver hidReceiver, BlockingQueue<ReadMessage> readQueue) {
        super(hidReceiver, readQueue);
    }

    @Override
    protected void processSingleMessage(final byte[] message) {
        // Only protocol packets long enough to hold the second command byte go to
        // processProtocolMessage, which switches on that byte. Every other message is parsed as
        // for the 02 model.
        if (message[MessageProperties.PROTOCOL_INDEX] == MessageProperties.PROTOCOL_PACKET
                && message[MessageProperties.INDEX_COMMAND_1] == MessageProperties.COMMAND_1
                && message.length > MessageProperties.INDEX_COMMAND_2) {
            processProtocolMessage(message);
        } else {
            super.processSingleMessage(message);
        }
    }

    /**
     * Dispatches on the second command byte. Unknown commands are ignored and get no reply.
     */
    private void processProtocolMessage(final byte[] message) {
        switch (message[MessageProperties.INDEX_COMMAND_2]) {
        case MessageProperties.GET_DEVICE_ID_2:
            // The seed must be in place before setId, which sends the unlock built from it.
            hidReceiver.setSeed(Arrays.copyOfRange(message, MessageProperties.INDEX_START_SEED,
                    MessageProperties.INDEX_END_SEED));
            hidReceiver.setId(Hex.encodeHexString(Arrays.copyOfRange(message,
                    MessageProperties.INDEX_START_GET_RECEIVER_ID, MessageProperties.INDEX_END_GET_RECEIVER_ID)));
            break;
        case MessageProperties.LOCK_2:
            // A refused lock only logs, so the receiver's lock state stays as it was.
            if (isAck(message)) {
                hidReceiver.lockEvent(true);
            } else {
                LOGGER.warn("Receiver refused to lock");
            }
            break;
        case MessageProperties.UNLOCK_2:
            if (isAck(message)) {
                // The license format is asked for first, so its reply can arrive before the
                // receiver counts as ready.
                hidReceiver.queueWriteMessage(((HidReceiver03) hidReceiver).getLicenseFormatMessage());
                hidReceiver.lockEvent(false);
            } else {
                LOGGER.warn("Receiver refused to unlock");
            }
            break;
        case MessageProperties.GET_VERSION_2:
            hidReceiver.setFirmwareVersion(parseProtocolFirmwareVersion(message));
            break;
        case MessageProperties.GET_LICENSE_FORMAT:
            // The end is cut to the message length, so a short reply gives only the bytes it
            // holds, with no zero padding. It is also kept at or above the start, so the range is
            // never reversed.
            hidReceiver.setReceiverLicenseFormat(Arrays.copyOfRange(message,
                    MessageProperties.INDEX_START_RECEIVER_LICENSE_FORMAT,
                    Math.max(MessageProperties.INDEX_START_RECEIVER_LICENSE_FORMAT, Math.min(message.length,
                            MessageProperties.INDEX_END_RECEIVER_LICENSE_FORMAT))));
            break;
        case MessageProperties.GET_CHANNEL_IN_USE:
            // This reads the byte after INDEX_CHANNEL_IN_USE_CHANNEL. Any value other than
            // CHANNEL_IS_IN_USE counts as free.
            hidReceiver.setChannelInUse(
                    message[MessageProperties.INDEX_CHANNEL_IN_USE_CHANNEL + 1] == MessageProperties.CHANNEL_IS_IN_USE);
            break;
        default:
            break;
        }
    }

    private boolean isAck(final byte[] message) {
        return message[MessageProperties.INDEX_ACK] == MessageProperties.ACK;
    }

    /**
     * Major, minor and patch are plain numbers at bytes 4 to 6, so {0, 5, 0} gives "0.5.0".
     */
    private String parseProtocolFirmwareVersion(final byte[] message) {
        // The & 0xFF keeps bytes above 127 positive, so 0xC8 prints as 200, not -56.
        return (message[MessageProperties.INDEX_VERSION_MAJOR] & 0xFF) + "."
                + (message[MessageProperties.INDEX_VERSION_MINOR] & 0xFF) + "."
                + (message[MessageProperties.INDEX_VERSION_PATCH] & 0xFF);
    }
}
