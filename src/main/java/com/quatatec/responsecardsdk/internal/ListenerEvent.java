package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Participant;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;

/**
 * Base class for received messages. Contains common parsing logic.
 */
abstract class ListenerEvent implements MessageProperties {

    /**
     * Device that message belongs to.
     */
    protected Device device;

    /**
     * Map of QtLicense aliases.
     */
     protected static ConcurrentHashMap<String, String> QT_ALIAS_MAP = new ConcurrentHashMap<String, String>();

    /**
     * Map of participants.
     */
    protected static ConcurrentHashMap<String, Participant> PARTICIPANT_MAP = new ConcurrentHashMap<String, Participant>();

    /**
     * Parses message. The device is read from the first message.
     * @param messages
     */
    public void parse(byte[]... messages) {
        // Only the first message is parsed here; subclasses handle the others, and an empty call
        // throws ArrayIndexOutOfBoundsException.
        parseDevice(messages[0]);
    }

    /**
     * The abstract method sends message if generated.
     */
    public abstract void send();

    /**
     * Returns current write message if generated.
     * @return Write message as byte array, null if no message is generated.
     */
    public abstract byte[] getWriteMessage();

    /**
     * Reads the device id from the message and applies its custom id if known.
     * @param message
     */
    private void parseDevice(byte[] message) {
        // A new Device is made on every parse, so nothing from an earlier parse of this event
        // carries over.
        device = new Device();
        // Bytes 4 to 9 become the id using the platform default charset, and that id is also the
        // lookup key into QT_ALIAS_MAP.
        device.setId(new String(Arrays.copyOfRange(message, INDEX_START_DEVICE_ID, INDEX_END_DEVICE_ID)));
        // The maps are static and concurrent, so the id may be removed by another thread between
        // containsKey and get, and get would then return null.
        if(QT_ALIAS_MAP.containsKey(device.getId())) {
            device.setCustomId(QT_ALIAS_MAP.get(device.getId()));
        }
     }

    /**
     * Converts byte array to integer.
     * @param hexBytes
     * @return
     */
    public static int hexByteArrayToInt(byte[] hexBytes) {
        // Bytes are read big-endian through hex text, so {0x01, 0x02} gives 258. Four bytes at
        // 0x80 or higher overflow int and throw NumberFormatException, and an empty array throws
        // too.
        return Integer.parseInt(Hex.encodeHexString(hexBytes), 16);
    }

    /**
     * Converts single byte to integer.
     * @param hexByte
     * @return
     */
    public static int hexByteToInt(byte hexByte) {
        // Masking gives 0 to 255, so (byte) 0xFF becomes 255 rather than -1.
        return hexByte & 0xFF;
    }

    /**
     * Returns true if message is a start message.
     * False is message is not a start message.
     * @param message
     * @return
     */
    protected boolean isStartMessage(byte[] message) {
        // A start message has 0x00 at bytes 10 and 11.
        if(message[INDEX_START_MULTI_MESSAGE_1] == MULTIPLE_MESSAGES_START_MESSAGE && message[INDEX_START_MULTI_MESSAGE_2] == MULTIPLE_MESSAGES_START_MESSAGE) {
            return true;
        }
        return false;
    }

    /**
     * Returns true is message is final message.
     * False if message is not final message.
     * @param message
     * @return
     */
    protected boolean isFinalMessage(byte[] message) {
        // A final message has 0xFF at both bytes 10 and 11.
        if(message[INDEX_START_MULTI_MESSAGE_1] == MULTIPLE_MESSAGES_FINAL_MESSAGE && message[INDEX_START_MULTI_MESSAGE_2] == MULTIPLE_MESSAGES_FINAL_MESSAGE) {
            return true;
        }
        return false;
    }

    /**
     * Gets the message id of a message.
     * @param message
     * @return multi device response message id
     */
    protected int getMultiMessageMessageId(byte[] message) {
        // Bytes 10 and 11 hold the id, so the same bytes that mark start and final messages give
        // id 0 and 65535.
        message = Arrays.copyOfRange(message, INDEX_MULTI_MESSAGE_ID_START, INDEX_MULTI_MESSAGE_ID_END);
        return hexByteArrayToInt(message);
    }

    /**
     * Assembles short answer, xr and essay responses.
     * @param messages
     * @param multiMessageSize
     * @param dataStartIndex
     * @param maxDataSize
     * @return
     */
    protected byte[] getMultiMessageBytes(List<byte[]> messages, int multiMessageSize, int dataStartIndex, int maxDataSize) {
        // The buffer is sized from the declared total, not from how many chunks are in the list.
        byte[] bytes = new byte[getMultiMessageBytesSize(multiMessageSize, maxDataSize)];
        // Starting at 0 means the start message, whose id is 0, counts as a repeat and is skipped,
        // and the first data chunk must be id 1.
        int previousMessageId = 0;
        int startIndex = 0;
        for(byte[] message : messages) {
            int messageId = getMultiMessageMessageId(message);
            // Chunks must arrive in order starting at id 1; a repeat of the last id is skipped.
            // Any other id, including the 65535 final marker, discards the whole result and
            // returns null.
            if(messageId == previousMessageId + 1) {
                previousMessageId = messageId;
                // Each chunk copies a full maxDataSize bytes, so the message needs that many bytes
                // after dataStartIndex, and more chunks than the sized buffer holds overflow it.
                System.arraycopy(message, dataStartIndex, bytes, startIndex, maxDataSize);
                startIndex += maxDataSize;
            }else if(messageId != previousMessageId) {
                bytes = null;
                break;
            }
        }
        // The result keeps padding up to whole chunks, and space for chunks that never came stays
        // zero. An empty list returns one all-zero chunk.
        return bytes;
    }

    /**
     * Gets the size of the byte array to contain the responses.
     * @param multiMessageSize
     * @param maxDataSize
     * @return
     */
    private int getMultiMessageBytesSize(int multiMessageSize, int maxDataSize){
        int responseBytesSize = 0;
        if(multiMessageSize > 0) {
            // The size rounds up to whole chunks; for example, 20 bytes of 16-byte chunks need 2
            // chunks, giving 32.
            responseBytesSize = (int) Math.ceil((double)multiMessageSize / (double)maxDataSize) * maxDataSize;
        }else{
            // A size of zero or below still reserves one chunk.
            responseBytesSize = maxDataSize;
        }
        return responseBytesSize;
    }

    /**
     * Gets whether checksum of all message bytes is valid.
     * @param bytes
     * @param checksum
     * @return
     */
    protected boolean isValidChecksum(byte[] bytes, byte checksum) {
        // Null gives false, while an empty array sums to 0 and matches a checksum of 0x00.
        boolean isValid = false;
        if(bytes != null) {
            int total = 0;
            for(int i = 0; i < bytes.length; i++){
                // Bytes are added as unsigned values, and only the low 8 bits of the sum are
                // compared; for example, 0xF0 plus 0x20 gives 0x110, which matches checksum 0x10.
                total+=hexByteToInt(bytes[i]);
            }
            // Both sides are compared as signed bytes, so a sum of 0x1F0 casts to (byte) 0xF0 and
            // matches checksum (byte) 0xF0 even though that reads as -16.
            if((byte)total == checksum) {
                isValid = true;
            }
        }
        return isValid;
    }
}
