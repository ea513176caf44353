package com.quatatec.responsecardsdk.internal;

/**
 * Interface fields are implicitly public static final, so every implementor and importer in the
 * package shares these byte constants. Several names share a value (0x63, 0x76, 0x82, 0x0C), so a
 * byte alone does not identify a command; the surrounding index decides which meaning applies.
 */
interface MessageProperties {
	// Global
	byte HEADER = 0x00; // throw out all data during the packet that we have received so far
	/**
	 * Same offset as HEADER; both name byte 0 of a packet, read in different contexts.
	 */
	byte INDEX_HID_PACKET_SIZE = 0x00; // index for the first character that is always the size of the hid packet (should be 64)
	byte PROTOCOL_INDEX = 0x01;
	byte ACK_MESSAGE_SIZE = 0x02; // Every message is acknowledged by 02 06 03
	byte STX = (byte)0x02;
	byte ETX = (byte)0x03;
	byte ACK = 0x06;
	byte NAK = 0x15;
	byte ESSAY_PACKET_SIZE = 0x10;

	// This is a general index that is used at the beginning of most messages.
	// The second character is 73, 74 or 75, and it is associated with the ASCII number 0, 1, and 2 indicating the message number.
	byte INDEX_COMMAND = 0x02;

	// Get Receiver ID
	byte INDEX_START_RECEIVER_ID = 0x04; //(inclusive) position (4, 5, 6, 7)
	byte INDEX_END_RECEIVER_ID = 0x07; //(inclusive)

	// Get Receiver License format (also called the family)
	// Note that this is different from the receiver type that is displayed on most protocol documents
	byte INDEX_START_RECEIVER_LICENSE_FORMAT = 0x04; //(inclusive) position (4, 5, 6, 7)
	/**
	 * Unlike the other ranges this end reaches 0x40, i.e. 64, the full HID packet length given at
	 * INDEX_HID_PACKET_SIZE.
	 */
	byte INDEX_END_RECEIVER_LICENSE_FORMAT = 0x40; //(inclusive)

	// Get Version
	byte INDEX_GET_VERSION_MAJOR = 0x04; //(inclusive)
	byte INDEX_GET_VERSION_MINOR = 0x05; //(inclusive)

	// Get Channel
	byte INDEX_START_GET_CHANNEL = 0x04; //(inclusive) position (4, 5, 6, 7)
	byte INDEX_END_GET_CHANNEL = 0x07; //(inclusive)

	// Get Device Id
	byte INDEX_START_DEVICE_ID = 0x04; //(inclusive)
	/**
	 * Exclusive end, so the device id spans offsets 4 to 9, six bytes, matching the six-character
	 * zero-padded id written by PresentationLoginEvent.
	 */
	byte INDEX_END_DEVICE_ID = 0x0A; //(exclusive)

	// These messages occur after 02 73 or 02 75 in the second frame. Sometimes the response starts at the third frame.
	// simpleResponse starts at 0x13 or 12 if all manufacturing responses are being sent
	byte INDEX_SINGLE_RESPONSE = 0x0A;

	// These messages occur after 02 74 in the second frame. Sometimes the response starts at the third frame.
	byte INDEX_START_MULTI_MESSAGE_1 = 0x0A; // This is the first byte of the two bytes that contain the id of the message being sent
	byte INDEX_START_MULTI_MESSAGE_2 = 0x0B; // This is the second byte of the two bytes that contain the id of the message being sent


	// This is a general index that is used at the beginning of most messages
	byte INDEX_ESSAY_MESSAGE_SIZE_START = 0x0C;
	/**
	 * Exclusive end: the essay length field is the four bytes 0x0C to 0x0F, which overlap the
	 * start of the message text at 0x0C.
	 */
	byte INDEX_ESSAY_MESSAGE_SIZE_END = 0x10; // exclusive
	byte INDEX_START_ESSAY_MESSAGE = 0x0C;
	byte INDEX_END_ESSAY_MESSAGE = 0x1C;
	// Note that in the essay messages, the end is at 1c even though the ascii index
	// starts at a 28 and ends at a 64.  This is not a mistake.
	byte INDEX_END_SHORT_ANSWER_MESSAGE = 0x1C;
	byte INDEX_START_SHORT_ANSWER_MESSAGE = 0x0C;
	byte INDEX_MESSAGE_LENGTH = 0x03;

	byte INDEX_MULTI_MESSAGE_ID_START = 0x0A;
	/**
	 * Exclusive end, covering the two id bytes also named by INDEX_START_MULTI_MESSAGE_1 and _2.
	 */
	byte INDEX_MULTI_MESSAGE_ID_END = 0x0C;

	byte INDEX_PARTICIPANT_MESSAGE_LENGTH_START = 0x0C;
	byte INDEX_PARTICIPANT_MESSAGE_LENGTH_END = 0x10;

	byte INDEX_PARTICIPANT_MESSAGE_MESSAGE_START = 0x0C;

	byte INDEX_PRESENTATION_LOGIN_OLD_SESSION_ID_START = 0x0C;
	byte INDEX_PRESENTATION_LOGIN_PARTICIPANT_ID_START = 0x0C;
	/**
	 * Used as the exclusive bound of Arrays.copyOfRange, so the participant id is bytes 0x0C to
	 * 0x1A, fifteen bytes.
	 */
	byte INDEX_PRESENTATION_LOGIN_PARTICIPANT_ID_END = 0x1B;
	/**
	 * The login-valid flag sits in the byte just before the session id; PresentationLoginEvent
	 * writes it at 0x0B and the session at 0x0C.
	 */
	byte INDEX_PRESENTATION_LOGIN_VALID = 0x0B;
	byte INDEX_PRESENTATION_LOGIN_SESSION_ID_START = 0x0C;

	byte INDEX_REQUEST_QT_CUSTOM_ID_SESSION_ID_START = 0x0B;
	byte INDEX_CUSTOM_ID = 0x1B;

	// Self-Paced
	byte INDEX_SELF_PACED_SUB_COMMAND = 0x0A;
	byte INDEX_SELF_PACED_BATTERY_LEVEL_START = 0x0C;
	byte INDEX_SELF_PACED_BATTERY_LEVEL_END = 0x0E;
	byte INDEX_SELF_PACED_LAST_TOKEN_START = 0x0E;
	byte INDEX_SELF_PACED_LAST_TOKEN_END = 0x14;
	byte INDEX_SELF_PACED_SOFTWARE_VERSION_START = 0x14;
	byte INDEX_SELF_PACED_SOFTWARE_VERSION_END = 0x17;
	byte INDEX_SELF_PACED_LANGUAGE_START = 0x17;
	byte INDEX_SELF_PACED_LANGUAGE_END = 0x1A;
	byte INDEX_SELF_PACED_HW_REV = 0x1A;
	byte INDEX_SELF_PACED_CUSTOM_ID = 0x1B;
	byte INDEX_SELF_PACED_USER_ID_START = 0x0C;
	byte INDEX_SELF_PACED_USER_ID_END = 0x1B;
	byte INDEX_SELF_PACED_TOKEN_START = 0x0D;
	byte INDEX_SELF_PACED_INITIAL_MESSAGE_BOTTOM_START = 0x0B;
	byte INDEX_SELF_PACED_INITIAL_MESSAGE_TOP_START = 0x1B;
	byte INDEX_SELF_PACED_VERSION_START = 0x0C;
	byte INDEX_SELF_PACED_VERSION_END = 0x1B;
	byte INDEX_SELF_PACED_QUESTION_COUNT_START = 0x0D;
	byte INDEX_SELF_PACED_QUESTION_LIST_DESCRIPTION_START = 0x0D;
	byte INDEX_SELF_PACED_QUESTION_BLOCK_START = 0x0C;
	byte INDEX_SELF_PACED_QUESTION_RANGE = 0x0C;
	byte INDEX_SELF_PACED_QUESTION_NUMBER = 0x0B;
	byte INDEX_SELF_PACED_QUESTION_RESPONSE_START = 0x0C;
	byte INDEX_SELF_PACED_QUESTION_RESPONSE_END = 0x1C;
	byte INDEX_SELF_PACED_ESSAY_RESPONSE_LENGTH_START = 0x0C;
	byte INDEX_SELF_PACED_ESSAY_RESPONSE_LENGTH_END = 0x10;
	byte INDEX_SELF_PACED_ESSAY_QUESTION_NUMBER = 0x10;
	byte INDEX_SELF_PACED_FINAL_MESSAGE_BOTTOM_START = 0x1B;
	byte INDEX_SELF_PACED_FINAL_MESSAGE_TOP_START = 0x0B;
	byte INDEX_SELF_PACED_FINAL_SEND_LENGTH_START = 0x0C;
	byte INDEX_SELF_PACED_FINAL_SEND_LENGTH_END = 0x10;
	/**
	 * 0x0F falls inside the final-send length range 0x0C to 0x10 and the essay length range, so
	 * these layouts cannot be sent in the same message.
	 */
	byte INDEX_SELF_PACED_CHECKSUM = 0x0F;
	byte INDEX_SELF_PACED_RESPONSES_START = 0x0C;
	byte INDEX_SELF_PACED_RESPONSE_SETTING_HIGH_BITS = 0x0B;
	byte INDEX_SELF_PACED_RESPONSE_SETTING_LOW_BITS = 0x0C;
	byte INDEX_SELF_PACED_RESPONSE_FINAL_SEND_IS_VALID = 0x0B;
	byte INDEX_SELF_PACED_RESPONSE_QUESTION_RANGE = 0x0B;

	// These are magic numbers
	byte PARTICIPANT_MESSAGE_MESSAGE_LENGTH = 0x10;
	byte PARTICIPANT_QUESTION_MESSAGE_LENGTH = 0x0C;
	byte PARTICIPANT_QUESTION_RESPONSE = 0x3F;
	/**
	 * Cast needed because 0xFF exceeds Java's signed byte range; it is stored as -1, so
	 * comparisons must use a byte value, not the int 255.
	 */
	byte CHANNEL_IS_IN_USE = (byte)0xFF;

	// Self-paced
	byte SELF_PACED_RESPONSE_COMMAND = 0x54; // T
	/**
	 * Equals the second byte of the reply built in PresentationLoginEvent.getWriteMessage, which
	 * also carries SELF_PACED_RESPONSE_COMMAND at offset 3.
	 */
	byte SELF_PACED_RESPONSE_LENGTH = 0x24;
	byte SELF_PACED_MAX_SIZE_INITIAL_TOP_MESSAGE = 0x0A;
	byte SELF_PACED_MAX_SIZE_INITIAL_BOTTOM_MESSAGE = 0x10;
	byte SELF_PACED_MAX_SIZE_QUESTION_LIST_DESCRIPTION = 0x18;
	byte SELF_PACED_MAX_SIZE_FINAL_TOP_MESSAGE = 0x10;
	byte SELF_PACED_MAX_SIZE_FINAL_BOTTOM_MESSAGE = 0x0A;
	byte SELF_PACED_RESPONSES_LENGTH = 0x10;
	byte SELF_PACED_RESPONSE_DELIMITER = 0x1C;

	// Modes - Values of the Byte in INDEX_MODE
	byte MODE_SET = 0x30;
	byte MODE_GET = 0x31;
	/**
	 * ENABLE and GET share 0x31, and DISABLE and SET share 0x30; the meaning depends on which
	 * command carries the byte.
	 */
	byte MODE_ENABLE = 0x31;
	byte MODE_DISABLE = 0x30;
	/**
	 * Values 0x80 and above need a (byte) cast and become negative in Java.
	 */
	byte MODE_PARTICIPANT_MESSAGE = (byte)0x80;
	byte MODE_PARTICIPANT_MESSAGE_XR = 0x71;
	byte MODE_PRESENTER_CARD = 0x70;
	byte MODE_INVALID_RESPONSES = 0x64;
	byte MODE_PRESENTATION_LOGINS = 0x40;
	byte MODE_PRESENTATION_LOGINS_ENABLE = 0x01;
	byte MODE_PRESENTATION_LOGINS_DISABLE = 0x00;
	byte MODE_REQUEST_CUSTOM_ID = 0x41;
	byte MODE_REQUEST_CUSTOM_ID_ENABLE = 0x01;
	byte MODE_REQUEST_CUSTOM_ID_DISABLE = 0x00;

	// Commands - Values of the Byte in the INDEX_COMMAND
	byte GET_DEVICE_ID = 0x43;

	byte UNLOCK = 0x45;
	byte LOCK = 0x4c;
	byte GET_CHANNEL = 0x63;
	byte GET_CHANNEL_RESPONSE = 0x72;
	byte GET_VERSION = 0x76;
	byte GET_VERSION_RESPONSE = 0x7a;
	byte SET_CHANNEL = 0x63;
	byte PRESENTATION = 0x70;
	byte COMMAND_PRESENTATION = 0x63;
	byte PRESENTATION_ALL = 0x33;
	byte DEVICE_SINGLE_RESPONSE = 0x6b;
	byte DEVICE_MULTI_RESPONSE_NUMERIC = (byte)0x8a;
	byte DEVICE_MULTI_RESPONSE_ALPHA = (byte)0x89;
	byte START_MULTI_RESPONSE_1 = 0x00;
	byte START_MULTI_RESPONSE_2 = 0x01;
	byte DEVICE_MULTI_RESPONSE_XR = 0x6d;
	byte DEVICE_NUMERIC_RESPONSE = 0x78;
	byte SPACE = 0x20;
	byte ESSAY = (byte)0x86;
	byte MULTIPLE_MESSAGES_START_MESSAGE = 0x00;
	byte MULTIPLE_MESSAGES_FINAL_MESSAGE = (byte)0xFF;
	byte COMMAND_SHORT_ANSWER = (byte)0x94;
	byte COMMAND_PARTICIPANT_ID = (byte)0x84;
	byte COMMAND_PRESENTATION_LOGINS = 0x60;
	byte COMMAND_REQUEST_CUSTOM_ID = 0x61;
	/**
	 * Same value as GET_VERSION and SELF_PACED_FINAL_SEND, so dispatching on this byte alone is
	 * ambiguous.
	 */
	byte COMMAND_SELF_PACED_LOGINS = 0x76;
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

	// Protocol packet - These values will mostly occur in response to a command packet
	byte PROTOCOL_PACKET = 0x04; // First acknowledgement

	// Protocol packet - Value of INDEX_COMMAND_1
	byte INDEX_COMMAND_1 = 0x02;
	byte INDEX_COMMAND_2 = 0x03;
	byte INDEX_START_GET_RECEIVER_ID = 0x04; //(inclusive)
	byte INDEX_END_GET_RECEIVER_ID = 0x08; //(exclusive)
	byte INDEX_START_SEED = 0x08;
	byte INDEX_END_SEED = 0x0C;
	byte INDEX_ACK = 0x04; // (exclusive)
	byte INDEX_VERSION_MAJOR = 0x04; //(inclusive)
	byte INDEX_VERSION_MINOR = 0x05; //(inclusive)
	byte INDEX_VERSION_PATCH = 0x06; //(inclusive)
	byte INDEX_MULTI_MESSAGE = 0x0C;
	byte INDEX_VALID_RESPONSES = 0x07;
	byte INDEX_CHANNEL_IN_USE_CHANNEL = 0x04;


	// SOME OF THESE VALUES SHOULD NEVER EVER BE MODIFIED

	// Commands - Values of the Byte in INDEX_COMMAND_1
	byte COMMAND_1 = 0x00;

	// Commands - Values of the Byte in INDEX_COMMAND_2
	byte GET_DEVICE_ID_2 = 0x02;
	byte GET_VERSION_2 = 0x04;
	byte LOCK_2 = 0x06;
	byte UNLOCK_2 = 0x07;
	byte GET_LICENSE_FORMAT = 0x09;
	byte GET_CHANNEL_IN_USE = 0x12;
}
