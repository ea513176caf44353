/*
 * Holds the receiver protocol's constant table: command and mode codes, marker bytes, and byte
 * offsets into HID packets. Interface fields are implicitly public static final, and ListenerEvent
 * implements this interface so it can use the names unqualified. Offsets in START/END pairs go to
 * Arrays.copyOfRange, which includes the start and excludes the end; the device id pair 4..10, for
 * example, yields six bytes. Many message types reuse the same positions, so several indices share
 * a value.
 */
package com.quatatec.responsecardsdk.internal;

/**
 * Base message properties for Participant xr response,
 * Participant short answer response and Presentation mode.
 */
interface MessageProperties {

    /**
     * Values up to 0x7F fit a byte directly, while larger ones need the (byte) cast and are stored
     * as negatives; for example, 0xff becomes -1. Compare them with raw message bytes, not with
     * hexByteToInt results in 0..255.
     */
    byte HEADER = (byte) 0x00;
    byte INDEX_HID_PACKET_SIZE = 0;
    byte PROTOCOL_INDEX = 1;
    byte ACK_MESSAGE_SIZE = 2;
    byte STX = 0X02;
    byte ETX = 0X03;
    byte ACK = 0X06;
    byte NAK = 0X15;
    byte ESSAY_PACKET_SIZE = 0X10;
    byte INDEX_COMMAND = 2;
    byte INDEX_START_RECEIVER_ID = 4;
    byte INDEX_END_RECEIVER_ID = 7;
    byte INDEX_START_RECEIVER_LICENSE_FORMAT = 4;
    /**
     * The license format span is 60 bytes, from 4 up to 64, and still fits within the byte range
     * of 127.
     */
    byte INDEX_END_RECEIVER_LICENSE_FORMAT = 64;
    byte INDEX_GET_VERSION_MAJOR = 4;
    byte INDEX_GET_VERSION_MINOR = 5;
    byte INDEX_START_GET_CHANNEL = 4;
    byte INDEX_END_GET_CHANNEL = 7;
    /**
     * ListenerEvent.parseDevice turns bytes 4 to 9 into the device id string.
     */
    byte INDEX_START_DEVICE_ID = 4;
    byte INDEX_END_DEVICE_ID = 10;
    byte INDEX_SINGLE_RESPONSE = 10;
    /**
     * isStartMessage and isFinalMessage test both byte 10 and byte 11 against the same marker.
     */
    byte INDEX_START_MULTI_MESSAGE_1 = 10;
    byte INDEX_START_MULTI_MESSAGE_2 = 11;
    byte INDEX_ESSAY_MESSAGE_SIZE_START = 12;
    byte INDEX_ESSAY_MESSAGE_SIZE_END = 16;
    /**
     * The essay and short-answer data spans run from 12 up to 28, which is 16 bytes and matches
     * ESSAY_PACKET_SIZE of 0x10.
     */
    byte INDEX_START_ESSAY_MESSAGE = 12;
    byte INDEX_END_ESSAY_MESSAGE = 28;
    byte INDEX_END_SHORT_ANSWER_MESSAGE = 28;
    byte INDEX_START_SHORT_ANSWER_MESSAGE = 12;
    byte INDEX_MESSAGE_LENGTH = 3;
    /**
     * Bytes 10 and 11 are hex-encoded and parsed big-endian, so 0x00,0x03 gives "0003", which is
     * 3. getMultiMessageBytes expects ids to rise by exactly one, and a gap nulls the whole
     * result.
     */
    byte INDEX_MULTI_MESSAGE_ID_START = 10;
    byte INDEX_MULTI_MESSAGE_ID_END = 12;
    byte INDEX_PARTICIPANT_MESSAGE_LENGTH_START = 12;
    byte INDEX_PARTICIPANT_MESSAGE_LENGTH_END = 16;
    byte INDEX_PARTICIPANT_MESSAGE_MESSAGE_START = 12;
    byte INDEX_PRESENTATION_LOGIN_OLD_SESSION_ID_START = 12;
    byte INDEX_PRESENTATION_LOGIN_PARTICIPANT_ID_START = 12;
    /**
     * The participant id takes 15 bytes, 12 to 26, and INDEX_CUSTOM_ID sits right after it at 27.
     */
    byte INDEX_PRESENTATION_LOGIN_PARTICIPANT_ID_END = 27;
    byte INDEX_PRESENTATION_LOGIN_VALID = 11;
    byte INDEX_PRESENTATION_LOGIN_SESSION_ID_START = 12;
    byte INDEX_REQUEST_QT_CUSTOM_ID_SESSION_ID_START = 11;
    byte INDEX_CUSTOM_ID = 27;
    byte INDEX_START_IR_DEVICE_ID = 1;
    byte INDEX_END_IR_DEVICE_ID = 7;
    byte INDEX_IR_RESPONSE = 7;
    byte INDEX_SELF_PACED_SUB_COMMAND = 10;
    /**
     * The self-paced status fields are contiguous: battery 12–13, last token 14–19, software
     * version 20–22, language 23–25, hardware revision 26 and custom id 27.
     */
    byte INDEX_SELF_PACED_BATTERY_LEVEL_START = 12;
    byte INDEX_SELF_PACED_BATTERY_LEVEL_END = 14;
    byte INDEX_SELF_PACED_LAST_TOKEN_START = 14;
    byte INDEX_SELF_PACED_LAST_TOKEN_END = 20;
    byte INDEX_SELF_PACED_SOFTWARE_VERSION_START = 20;
    byte INDEX_SELF_PACED_SOFTWARE_VERSION_END = 23;
    byte INDEX_SELF_PACED_LANGUAGE_START = 23;
    byte INDEX_SELF_PACED_LANGUAGE_END = 26;
    byte INDEX_SELF_PACED_HW_REV = 26;
    byte INDEX_SELF_PACED_CUSTOM_ID = 27;
    byte INDEX_SELF_PACED_USER_ID_START = 12;
    byte INDEX_SELF_PACED_USER_ID_END = 27;
    byte INDEX_SELF_PACED_TOKEN_START = 13;
    byte INDEX_SELF_PACED_INITIAL_MESSAGE_BOTTOM_START = 11;
    byte INDEX_SELF_PACED_INITIAL_MESSAGE_TOP_START = 27;
    byte INDEX_SELF_PACED_VERSION_START = 12;
    byte INDEX_SELF_PACED_VERSION_END = 27;
    byte INDEX_SELF_PACED_QUESTION_COUNT_START= 13;
    byte INDEX_SELF_PACED_QUESTION_LIST_DESCRIPTION_START = 13;
    byte INDEX_SELF_PACED_QUESTION_BLOCK_START = 12;
    byte INDEX_SELF_PACED_QUESTION_RANGE = 12;
    byte INDEX_SELF_PACED_QUESTION_NUMBER = 11;
    byte INDEX_SELF_PACED_QUESTION_RESPONSE_START = 12;
    byte INDEX_SELF_PACED_QUESTION_RESPONSE_END = 28;
    byte INDEX_SELF_PACED_ESSAY_RESPONSE_LENGTH_START = 12;
    byte INDEX_SELF_PACED_ESSAY_RESPONSE_LENGTH_END = 16;
    byte INDEX_SELF_PACED_ESSAY_QUESTION_NUMBER = 16;
    byte INDEX_SELF_PACED_FINAL_MESSAGE_BOTTOM_START = 27;
    byte INDEX_SELF_PACED_FINAL_MESSAGE_TOP_START = 11;
    byte INDEX_SELF_PACED_FINAL_SEND_LENGTH_START = 12;
    byte INDEX_SELF_PACED_FINAL_SEND_LENGTH_END = 16;
    byte INDEX_SELF_PACED_CHECKSUM = 15;
    byte INDEX_SELF_PACED_RESPONSES_START = 12;
    byte INDEX_SELF_PACED_RESPONSE_SETTING_HIGH_BITS = 11;
    byte INDEX_SELF_PACED_RESPONSE_SETTING_LOW_BITS = 12;
    byte INDEX_SELF_PACED_RESPONSE_FINAL_SEND_IS_VALID = 11;
    byte INDEX_SELF_PACED_RESPONSE_QUESTION_RANGE = 11;
    byte PARTICIPANT_MESSAGE_MESSAGE_LENGTH = 0X10;
    byte PARTICIPANT_QUESTION_MESSAGE_LENGTH = 12;
    byte PARTICIPANT_QUESTION_RESPONSE = 63;
    /**
     * Stored as -1 after the cast.
     */
    byte CHANNEL_IS_IN_USE = (byte)0xff;
    byte LINE_FEED = (byte)0x0a;
    byte CARRIAGE_RETURN = (byte)0x0d;
    byte IR_RESPONSE_LENGTH = 9;
    byte SELF_PACED_RESPONSE_COMMAND = (byte)0x54;
    /**
     * Equals 36 in decimal.
     */
    byte SELF_PACED_RESPONSE_LENGTH = 0x24;
    byte SELF_PACED_MAX_SIZE_INITIAL_TOP_MESSAGE = 10;
    byte SELF_PACED_MAX_SIZE_INITIAL_BOTTOM_MESSAGE = 16;
    byte SELF_PACED_MAX_SIZE_QUESTION_LIST_DESCRIPTION = 24;
    byte SELF_PACED_MAX_SIZE_FINAL_TOP_MESSAGE = 16;
    byte SELF_PACED_MAX_SIZE_FINAL_BOTTOM_MESSAGE = 10;
    byte SELF_PACED_RESPONSES_LENGTH = 0x10;
    byte SELF_PACED_RESPONSE_DELIMITER = 0x1c;
    byte MODE_SET = (byte) 0x30;
    byte MODE_GET = (byte) 0x31;
    /**
     * MODE_ENABLE equals MODE_GET (0x31) and MODE_DISABLE equals MODE_SET (0x30). A switch cannot
     * list both names of a pair as separate case labels, because duplicate case values do not
     * compile.
     */
    byte MODE_ENABLE = (byte)0x31;
    byte MODE_DISABLE = (byte)0x30;
    byte MODE_PARTICIPANT_MESSAGE = (byte)0x80;
    byte MODE_PARTICIPANT_MESSAGE_XR = (byte) 0x71;
    byte MODE_PRESENTER_CARD = (byte) 0x70;
    byte MODE_INVALID_RESPONSES = (byte)0x64;
    byte MODE_PRESENTATION_LOGINS = (byte)0x40;
    byte MODE_PRESENTATION_LOGINS_ENABLE = (byte)0x01;
    byte MODE_PRESENTATION_LOGINS_DISABLE = (byte)0x00;
    byte MODE_REQUEST_CUSTOM_ID = (byte)0x41;
    byte MODE_REQUEST_CUSTOM_ID_ENABLE = (byte)0x01;
    byte MODE_REQUEST_CUSTOM_ID_DISABLE = (byte)0x00;
    byte GET_DEVICE_ID = (byte) 0X43;
    byte UNLOCK = (byte) 0X45;
    byte LOCK = (byte) 0X4C;
    byte GET_CHANNEL = (byte) 0X63;
    byte GET_CHANNEL_RESPONSE = (byte) 0X72;
    byte GET_VERSION = (byte) 0X76;
    byte GET_VERSION_RESPONSE = (byte) 0X7A;
    /**
     * Shares 0x63 with GET_CHANNEL and COMMAND_PRESENTATION, so only the packet context tells them
     * apart.
     */
    byte SET_CHANNEL = (byte) 0X63;
    /**
     * Same value as MODE_PRESENTER_CARD (0x70).
     */
    byte PRESENTATION = (byte) 0X70;
    byte COMMAND_PRESENTATION = (byte) 0X63;
    byte PRESENTATION_ALL = (byte) 0X33;
    byte DEVICE_SINGLE_RESPONSE = (byte) 0X6b;
    byte DEVICE_MULTI_RESPONSE_NUMERIC = (byte) 0X8a;
    byte DEVICE_MULTI_RESPONSE_ALPHA =(byte)0x89;
    byte START_MULTI_RESPONSE_1 = (byte) 0X00;
    byte START_MULTI_RESPONSE_2 = (byte) 0X01;
    byte DEVICE_MULTI_RESPONSE_XR = (byte) 0X6d;
    byte DEVICE_NUMERIC_RESPONSE = (byte) 0X78;
    byte SPACE = (byte) 0X20;
    byte ESSAY = (byte) 0X86;
    /**
     * Because the message id also lives in bytes 10 and 11, id 0 marks the start message and
     * 0xFFFF marks the final one, leaving 1 upward for numbered data parts.
     */
    byte MULTIPLE_MESSAGES_START_MESSAGE = (byte) 0x00;
    byte MULTIPLE_MESSAGES_FINAL_MESSAGE = (byte) 0xff;
    byte COMMAND_SHORT_ANSWER = (byte) 0x94;
    byte COMMAND_PARTICIPANT_ID_SINGLE_RESPONSE = (byte) 0X84;
    byte COMMAND_PARTICIPANT_ID = (byte) 0X88;
    byte COMMAND_PRESENTATION_LOGINS = (byte) 0X60;
    byte COMMAND_REQUEST_CUSTOM_ID = (byte) 0X61;
    byte COMMAND_SELF_PACED_LOGINS = (byte) 0X76;
    byte COMMAND_SELF_PACED_QUESTIONS = (byte)0x82;
    byte SELF_PACED_MESSAGE = (byte)0x81;
    byte SELF_PACED_QUESTION_BLOCK = (byte)0x87;
    byte SELF_PACED_RESPONSE = (byte)0x82;
    byte SELF_PACED_FINAL_SEND = (byte)0x76;
    byte SELF_PACED_LOGIN_INITIATED = (byte)0xf1;
    byte SELF_PACED_VERIFY_USER_ID = (byte)0xf3;
    byte SELF_PACED_INITIAL_MESSAGE = (byte)0xf7;
    byte SELF_PACED_VERIFY_VERSION = (byte)0xf2;
    byte SELF_PACED_QUESTION_COUNT = (byte)0xf4;
    byte SELF_PACED_QUESTION_LIST_DESCRIPTION = (byte)0xf5;
    byte SELF_PACED_WAITING_TO_START = (byte)0xe1;
    byte SELF_PACED_LOGIN_CANCELLED = (byte)0xe2;
    byte SELF_PACED_STARTING_QUESTIONS = (byte)0xe3;
    byte SELF_PACED_FINAL_MESSAGE = (byte)0xf6;

    /**
     * The offsets below place two command bytes at positions 2 and 3, and INDEX_COMMAND_1
     * coincides with INDEX_COMMAND.
     */
    byte PROTOCOL_PACKET = (byte) 0x04;
    byte INDEX_COMMAND_1 = 2;
    byte INDEX_COMMAND_2 = 3;
    byte INDEX_START_GET_RECEIVER_ID = 4;
    byte INDEX_END_GET_RECEIVER_ID = 8;
    /**
     * The seed span is four bytes (8 to 11) and directly follows the four-byte receiver id at 4 to
     * 7.
     */
    byte INDEX_START_SEED = 8;
    byte INDEX_END_SEED = 12;
    byte INDEX_ACK = 4;
    byte INDEX_VERSION_MAJOR = 4;
    byte INDEX_VERSION_MINOR = 5;
    byte INDEX_VERSION_PATCH = 6;
    byte INDEX_MULTI_MESSAGE = 12;
    byte INDEX_VALID_RESPONSES = 7;
    byte INDEX_CHANNEL_IN_USE_CHANNEL = 4;

    /**
     * Values for the command bytes read at INDEX_COMMAND_1 and INDEX_COMMAND_2.
     */
    byte COMMAND_1 = 0;
    byte GET_DEVICE_ID_2 = 0X02;
    byte GET_VERSION_2 = 0x04;
    byte LOCK_2 = 0X06;
    byte UNLOCK_2 = 0X07;
    byte GET_LICENSE_FORMAT = 0X09;
    byte GET_CHANNEL_IN_USE = 0X12;
}
