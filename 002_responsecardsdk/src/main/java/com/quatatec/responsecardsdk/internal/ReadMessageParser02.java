package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.question.MultipleChoiceType;
import com.quatatec.responsecardsdk.question.MultipleResponseMultipleChoice;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsing for version 2 communication messages 
 */
class ReadMessageParser02 extends ReadMessageParser {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReadMessageParser02.class);  
  
  /**
   * Initialize parser with readQueue of messages received from device 
   * @param readQueue - queue of received messages
   */
  ReadMessageParser02(HidReceiver hidReceiver, BlockingQueue<ReadMessage> readQueue) {
    super(hidReceiver, readQueue);
  }

  @Override
  protected void parseMessages(List<byte[]> messages) {
    // A single-element list goes through the byte-1 dispatch; any larger list is treated as one
    // multi-part message keyed on the first element's byte 2. An empty list goes to
    // parseMultipleMessages, where get(0) throws IndexOutOfBoundsException.
    int messagesSize = messages.size();
    
    if (messagesSize == 1) {
      parseMessage(messages.get(0));
    } else {
      parseMultipleMessages(messages, messagesSize);
    }
  }

  /**
   * Parse single message 
   * @param message - message retrieved from queue
   */
  private void parseMessage(byte[] message) {
    // Byte 1 selects the dispatch table; values other than 2 and 4 are dropped without logging.
    switch (message[1]) {
    case 2:
      processSerialMessage(message);
      break;
    case 4:
      processSingleMessage(message);
      break;
    default:
      break;      
    }
  }

  
  /**
   * Parse message with Nak
   * @param message - message retrieved from queue
   */
  private void processNak(byte[] message) {
    // Reinitialization only happens outside INITIALIZING and when byte 0 is 3; the else branch
    // logs the "while initializing" text even when the state check passed and only byte 0
    // differed.
    if (hidReceiver.getReceiverState() != ReceiverState.INITIALIZING && 
        message[0] == 3) {
      LOGGER.warn("Received NAK, will reinitialize receiver if possible");
      hidReceiver.reinitializeReceiver();
    } else {
      LOGGER.warn("Received NAK while initializing receiver");
    }
  }
  
  /**
   * Parse offset byte 1 (byte 2 in message) for Self Paced, QModel, and Device Responses
   * @param message - message retrieved from queue
   */
  protected void processSerialMessage(byte[] message) {
    // Byte 2 is the message type. Negative cases are the signed form of bytes at or above 0x80, so
    // -126 matches 0x82.
    switch (message[2]) {
    case 97:
    	parseCustomIdMessage(message);
    	break;
    case -126:
      parseSelfPacedResponse(message);
      break;
    case -121:
      parseSelfPacedQuestionBlock(message);
      break;
    case -127:
      parseSelfPacedMessage(message);
      break;
    case 96:
      parsePresentationLoginMessage(message);
      break;
    case 112:
      parsePresenterCardData(message);
      break;
    case 114:
      hidReceiver.setChannelInternally(parseChannel(message));
      break;
    case 113:
      parseParticipantMessageMessages(message);
      break;
    case 118:
      parseSelfPacedFinalSendMessages(message);
      break;
    case -119:
    case -118:
    case 109:
      parseDeviceMultiResponse(message);
      break;
    case -124:
    case 107:
      parseDeviceSingleResponse(message);
      break;
    case -108:
    case 120:
      parseDeviceShortAnswerOrNumericResponse(message);
      break;
    // This case has no break, so after processNak the message also runs through
    // processSingleMessage.
    case 21:
      processNak(message);
    // Unmatched types fall back to the receiver id and firmware checks, so those replies are still
    // handled under byte-1 value 2.
    default:
      processSingleMessage(message);
      break;
    }
  }

  /**
   * Parse receiver id and firmware version messages
   * @param message - message retrieved from queue
   */
  protected void processSingleMessage(byte[] message) {
    switch (message[2]) {
    case 67:
      // Bytes 4 to 6 become a six-character lowercase hex id; copyOfRange pads with zeros if the
      // message is shorter.
      hidReceiver.setId(Hex.encodeHexString(Arrays.copyOfRange(message, 4, 7)));
      break;
    case 122:
      hidReceiver.setFirmwareVersion(parseFirmwareVersion(message));
      break;
    default:
      break;
    }
  }

  /**
   * Parse list of multiple messages
   * @param messages - messages list
   * @param size - list size
   */
  private void parseMultipleMessages(List<byte[]> messages, int size) {
    // Only the first part decides the handler; a list whose first type is not listed here is
    // discarded.
    byte[] message = messages.get(0);
    if (message[2] == -126) {
      parseSelfPacedEssayMessages(convertMessageListToArray(messages));
    } else if (message[2] == -128) {
      parseParticipantMessageMessages(convertMessageListToArray(messages));
    } else if (message[2] == 118) {
      parseSelfPacedFinalSendMessages(convertMessageListToArray(messages));
    } else if (message[2] == -122) {
      // Essay parts are passed as the list itself, while the other types are converted to an array
      // for the varargs event parsers.
      parseEssayMessages(messages);
    }
  }
  
  /**
   * Attempt to parse essay response from device.
   * 
   * @param messages
   *          Queue of byte arrays defining the responses.
   */
  protected void parseEssayMessages(List<byte[]> messages) {
    // Parts are expected in order: a start part with the length, text parts, then a final part
    // that emits the event. A final part that arrives before any text part emits an empty
    // response.
    StringBuilder builder = new StringBuilder();
    int essayMessageSize = 0;
    Response response = new Response();
    
    for (byte[] message : messages) {
      if (isMultiMessageStartMessage(message)) {
        // Bytes 12 to 15 hold the essay length as ASCII digits; non-digits throw
        // NumberFormatException.
        essayMessageSize = Integer.parseInt(new String(Arrays.copyOfRange(message, 12, 16)));
      } else if (isMultiMessageFinalMessage(message)) {
        response.setResponse(builder.toString());
        ResponseReceivedEvent responseReceivedEvent = new ResponseReceivedEvent();
        responseReceivedEvent.setResponse(response);
        hidReceiver.queueListenerEvent(responseReceivedEvent);
      } else {
        // Each text part carries up to 16 characters in bytes 12 to 27. For a length of 40, two
        // full parts leave 8, and the third part takes bytes 12 to 19.
        if (essayMessageSize > 16) {
          builder.append(ResponseCharacterMapConverter.convertResponse(Arrays.copyOfRange(message,
              12, 28)));
          essayMessageSize = essayMessageSize - 16;
        } else {
          builder.append(ResponseCharacterMapConverter.convertResponse(Arrays.copyOfRange(message,
              12, 12 + essayMessageSize)));
          // Device and participant are taken only from the last text part. If the final part never
          // comes, no event is queued.
          response.setDevice(getResponseDevice(message));
          response.setParticipant(getResponseParticipant(message));
        }
      }
    }
  }
  
  /**
   * Parse self paced final send message
   * @param messages - list of messages
   */
  protected void parseSelfPacedFinalSendMessages(byte[]... messages) {
    SelfPacedFinalSendEvent selfPacedFinalSendEvent = new SelfPacedFinalSendEvent();
    sendSelfPacedEvent(selfPacedFinalSendEvent, messages);
  }
  
  /**
   * Parse self paced essay response message
   * @param messages - list of messages
   */
  protected void parseSelfPacedEssayMessages(byte[]... messages) {
    SelfPacedEssayResponseReceivedEvent selfPacedEssayResponseReceivedEvent = new SelfPacedEssayResponseReceivedEvent();
    sendSelfPacedEvent(selfPacedEssayResponseReceivedEvent, messages);
  }
  
  /**
   * Parse participant message
   * @param messages - list of messages
   */
  protected void parseParticipantMessageMessages(byte[]... messages) {
    if (hidReceiver.isParticipantMessageEnabled()) {
      ParticipantMessageReceivedEvent participantMessageReceivedEvent = new ParticipantMessageReceivedEvent();
      sendListenerEvent(participantMessageReceivedEvent, messages);
    }
  }
  
  /**
   * Convert list to array
   * @param messageList - list of messages
   * @return - array of messages
   */
  private byte[][] convertMessageListToArray(List<byte[]> messageList) {
    byte[][] messages = new byte[messageList.size()][];
    for (int i = 0; i < messageList.size(); i++) {
      messages[i] = messageList.get(i);
    }
    return messages;
  }
  
  /**
   * Determines if the message's 11&12 bytes are both 0 values
   * 
   * @param message byte array containing possible message
   * @return if message is multi message start message
   */
  private boolean isMultiMessageStartMessage(byte[] message) {
    // Bytes 10 and 11 hold the part sequence marker: 0x0000 marks the start, 0xFFFF the end.
    return (message[10] == 0 && message[11] == 0);
  }

  /**
   * Determines if the message's 11&12 bytes are both 0xFF values
   * 
   * @param message byte array containing possible message
   * @return if message is multi message final message
   */
  private boolean isMultiMessageFinalMessage(byte[] message) {
    return (message[10] == (byte) 0xFF && message[11] == (byte) 0xFF);
  }

  /**
   * Determines if the message has unsigned value less than 0x20 in it's 11 byte
   * 
   * @param message byte array containing possible message
   * @return if message is multi message id message
   */
  protected boolean isMultiMessageIdMessage(byte[] message) {
    // Uses the unsigned value, so bytes 0x80 and above, which are negative as Java bytes, are not
    // counted as id parts.
    return (Byte.toUnsignedInt(message[10]) < 0x20);
  }

  /**
   * Determines if the message is part of a multi message.
   * 
   * @param message byte array containing possible message
   * @return if message is multi message
   */
  protected boolean isMultiMessage(byte[] message) {
    // Types -122 and 118 are always multi-part. Type -126 counts only when its marker shows it is
    // a start, final or id part; otherwise it is a single self-paced response.
    return (message[2] == -122 || message[2] == 118)
        || (message[2] == -126 && (isMultiMessageStartMessage(message)
            || isMultiMessageFinalMessage(message) || isMultiMessageIdMessage(message)));
  }
  
  
  /**
   * Parse firmware version.
   * 
   * @param message the message
   * @return firmware version the firmware Version
   */
  protected String parseFirmwareVersion(byte[] message) {
    StringBuilder builder = new StringBuilder();

    // Bytes 4 and 5 are ASCII digits, so '1' and '3' give "1.3".
    builder.append((char) message[4]).append('.');
    builder.append((char) message[5]);

    return builder.toString();
  }
  
  /**
   * Parses and returns the PRS Channel assigned to the device.
   * 
   * @param message the message
   * @return the channel
   */
  protected int parseChannel(byte[] message) {
    // Bytes 4 to 6 are three ASCII digits, so "041" parses to 41; anything else throws
    // NumberFormatException.
    byte[] channelBytes = Arrays.copyOfRange(message, 4, 7);
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < channelBytes.length; i++) {
      builder.append((char) channelBytes[i]);
    }
    return Integer.parseInt(builder.toString());
  }
  
  
  /**
   * Parses incoming message as support for short answer message responses
   * 
   * @param message the response message
   */
  protected void parseDeviceShortAnswerOrNumericResponse(byte[] message) {
    queueResponse(message, getShortAnswerOrNumericResponse(message));
  }

  /**
   * Parses incoming message as support for multi select message responses.
   * 
   * @param message the response message
   */
  protected void parseDeviceMultiResponse(byte[] message) {
    queueResponse(message, getPresentationMultiResponse(message));
  }

  /**
   * Parses incoming message as support for single select message responses.
   * 
   * @param message the response message
   */
  protected void parseDeviceSingleResponse(byte[] message) {
    if (!isParticipantQuestionResponse(message)) {
      queueResponse(message, getResponseString(message));
    } else {
      parseParticipantMessageMessages(message);
    }
  }
  
  protected boolean isParticipantQuestionResponse(byte[] message) {
    // 0x6B is 107, the single-response type. A 12-byte message with '?' in byte 10 is routed as a
    // participant message instead.
    return (message[2] == 0x6B && message.length == 12 && message[10] == 0x3F);
  }
  
  /**
   * Queues response.
   * 
   * @param message the message
   * @param responseString the response string
   */
  private void queueResponse(byte[] message, String responseString) {
    
    // A null response string means the question state rejected the message, and nothing is queued.
    if (null != responseString && isValidSessionMessage(message)) {
      Response response = new Response();
      response.setDevice(getResponseDevice(message));
      response.setParticipant(getResponseParticipant(message));
      response.setResponse(responseString);
      ResponseReceivedEvent responseReceivedEvent = new ResponseReceivedEvent();
      responseReceivedEvent.setResponse(response);
      hidReceiver.queueListenerEvent(responseReceivedEvent);
      checkPresentationLoginStatus(response.getDevice());
    } 
  }
  
  private boolean isValidSessionMessage(byte[] message) {
    // When a session id is set, only messages longer than 12 bytes are accepted.
    return hidReceiver.getSessionId() == null || (hidReceiver.getSessionId() != null && message.length > 12);
  }
  
  private void checkPresentationLoginStatus(Device device) {
    if (hidReceiver.getSessionId() != null) {
      // A device with no entry in the login status map also triggers enablePresentationLogin.
      if (PresentationLoginEvent.getDeviceLoginStatus().get(device.getId()) != Boolean.TRUE) {
        hidReceiver.enablePresentationLogin();
      }
    }
  }

  /**
   * Returns the device that sent the message.
   * 
   * @param message the message
   * @return Device identified by the message
   */
  protected Device getResponseDevice(byte[] message) {
    Device device = new Device();
    // Bytes 4 to 9 are decoded with the platform default charset to form the device id.
    device.setId(new String(Arrays.copyOfRange(message, 4, 10)));
    return device;
  }

  /**
   * Returns String Response from message.
   * 
   * @param message the message
   * @return Response String of user response
   */
  protected String getResponseString(byte[] message) {
    String response = null;
    // Returns null when no question is active, which makes queueResponse drop the message.
    if (hidReceiver.isQuestion()) {
      response = getPresentationResponse(message);
    }
    return response;
  }

  /**
   * Returns multi question response from the message.
   * 
   * @param message the message
   * @return the multi response
   */
  protected String getPresentationMultiResponse(byte[] message) {
    String response = null;
    if (isValidMultiResponse(message)) {
      BaseMultipleChoice question = (BaseMultipleChoice) hidReceiver.getQuestion();
      int index = 12;
      StringBuilder builder = new StringBuilder();
      // Digits start at byte 12 and end at a space (0x20). If no space comes, the loop reads past
      // the array end and throws ArrayIndexOutOfBoundsException.
      int currentCharacter = message[index++];
      while (currentCharacter != 0x20) {
        if (builder.length() > 0) {
          builder.append(',');
        }
        // Character '3' gives numeric value 3, which is then used as the answer index.
        builder.append(question.getResponse(Character.getNumericValue(currentCharacter)));
        currentCharacter = message[index++];
      }
      response = builder.toString();
    }
    return response;
  }

  private boolean isValidMultiResponse(byte[] message) {
    boolean isValid = false;
    
    // Type 109 is accepted only for a zero-based numeric question that allows duplicates; types
    // -119 and -118 are always accepted.
    if (message[2] == 109) {
      MultipleResponseMultipleChoice question = 
          (MultipleResponseMultipleChoice) hidReceiver.getQuestion();
      isValid = (question.getType() == MultipleChoiceType.NUMERIC_ZERO_BASED && question.isAllowDuplicates());
    } else {
      isValid = true;
    }
    
    return isValid;
  }
  
  /**
   * Gets the short answer response from the device.
   * 
   * @param message
   *          the message
   * @return the short answer or numeric response
   */
  protected String getShortAnswerOrNumericResponse(byte[] message) {
    // Bytes 12 to 27 give at most 16 characters, and the trailing space padding is trimmed.
    return ResponseCharacterMapConverter.convertResponse(Arrays.copyOfRange(message, 12, 28)).trim();
  }

  /**
   * Returns single question response from the message.
   * 
   * @param message the message
   * @return the single response
   */
  protected String getPresentationResponse(byte[] message) {
    String response = null;
    
    BaseMultipleChoice question = (BaseMultipleChoice) hidReceiver.getQuestion();
    // A 29-byte message carries the answer at byte 27; all other lengths use byte 10.
    int index = (message.length == 29) ? 27 : 10;
    int responseAscii = Character.getNumericValue(message[index]);
    response = question.getResponse(responseAscii);

    return response;
  }

  /**
   * Get the participant associated with this response.
   * 
   * @param message
   *          the message
   * @return the response participant
   */
  protected Participant getResponseParticipant(byte[] message) {
    Participant participant = null;
    
    // Only type -124 carries a participant id, in bytes 12 to 26; every other type returns null.
    switch (message[2]) {
      case -124:
        participant = new Participant();
        participant.setId(new String(Arrays.copyOfRange(message, 12, 27)).trim());
        break;
      default:
    }
    
    return participant;
  }

  /**
   * Parses message as support for presenter card messages.
   * 
   * @param message the incoming message
   */
  protected void parsePresenterCardData(byte[] message) {
    if (hidReceiver.isPresenterCardEnabled()) {
      PresenterCardCommandReceivedEvent presenterCardCommandReceivedEvent = new PresenterCardCommandReceivedEvent();
      sendListenerEvent(presenterCardCommandReceivedEvent, message);
    }
  }

  /**
   * Parses message for self paced qmodels.
   * 
   * @param message the message
   */
  protected void parseSelfPacedMessage(byte[] message) {
    SelfPacedEvent selfPacedEvent = null;
    // Byte 10 selects the QModel event. Unknown values leave the event null, and
    // sendSelfPacedEvent drops it.
    switch (message[10]) {
      case -9:
        selfPacedEvent = new SelfPacedInitialMessageEvent();
        break;
      case -10:
        selfPacedEvent = new SelfPacedFinalMessageEvent();
        break;
      case -11:
        selfPacedEvent = new SelfPacedQuestionListDescriptionEvent();
        break;
      case -12:
        selfPacedEvent = new SelfPacedQuestionCountEvent();
        break;
      case -13:
        selfPacedEvent = new SelfPacedVerifyUserIdEvent();
        break;
      case -14:
        selfPacedEvent = new SelfPacedVerifyVersionEvent();
        break;
      case -15:
        selfPacedEvent = new SelfPacedLoginInitiatedEvent();
        break;
      case -31:
        selfPacedEvent = new SelfPacedWaitingToStartEvent();
        break;
      case -30:
        selfPacedEvent = new SelfPacedLoginCancelledEvent();
        break;
      case -29:
        selfPacedEvent = new SelfPacedStartingQuestionsEvent();
        break;
      default:
        // Not a recognized Self Paced QModel message type
    }
    sendSelfPacedEvent(selfPacedEvent,  message);
  }
  
  private void sendSelfPacedEvent(SelfPacedEvent selfPacedEvent, byte[]... message) {
    if (selfPacedEvent != null){
      selfPacedEvent.parse(message);
      hidReceiver.queueSelfPacedEvent(selfPacedEvent);
    }
  }
  
  private void sendListenerEvent(ListenerEvent listenerEvent, byte[]... message) {
    if (listenerEvent != null){
      listenerEvent.parse(message);
      hidReceiver.queueListenerEvent(listenerEvent);
    }
  }

  /**
   * Parses message for self paced qmodels questions.
   * 
   * @param message
   *          the message
   */
  protected void parseSelfPacedQuestionBlock(byte[] message) {
    SelfPacedQuestionBlockEvent selfPacedQuestionBlockEvent = new SelfPacedQuestionBlockEvent();
    sendSelfPacedEvent(selfPacedQuestionBlockEvent,  message);
  }

  /**
   * Parses message for self paced qmodels responses.
   * 
   * @param message
   *          the message
   */
  protected void parseSelfPacedResponse(byte[] message) {
    // Parts of a multi-part essay are skipped here, since they arrive again as a list through
    // parseMultipleMessages.
    if (!isMultiMessage(message)) {
      SelfPacedResponseReceivedEvent selfPacedResponseReceivedEvent = new SelfPacedResponseReceivedEvent();
      sendSelfPacedEvent(selfPacedResponseReceivedEvent,  message);
    }
  }

  /**
   * Parses message for Presentation Login.
   * 
   * @param message
   *          the message
   */
  protected void parsePresentationLoginMessage(byte[] message) {
    if (hidReceiver.getSessionId() != null) {
      PresentationLoginEvent presentationLoginEvent = new PresentationLoginEvent();
      presentationLoginEvent.setSessionId(hidReceiver.getSessionId());
      sendListenerEvent(presentationLoginEvent,  message);
    }
  }

  /**
	 * Send out alias of each device, for Q&T
	 */
	protected void parseCustomIdMessage(byte[] message) {
	  // Only active when a Q&T session id is set.
	  if (hidReceiver.getQtSessionId() != null) {
	    String deviceId = getResponseDevice(message).getId();
	    // The first alias seen for a device is kept; later messages never change it.
	    if (!ListenerEvent.QT_ALIAS_MAP.containsKey(deviceId)) {
	      // Masking reads byte 27 as unsigned, giving an alias from "0" to "255".
	      String customId = Integer.toString(message[27] & 0xFF);
	      ListenerEvent.QT_ALIAS_MAP.put(deviceId, customId);
	    }
	    
	    byte[] returnMessage = {0x00, 0x24, 0x02, 0x54, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x61, 0x00, 0x00,
	        0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
	        0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x03};
	    
	    // The device id is left-padded with '0' to six characters and written at offset 4.
	    // getBytes uses the default charset, and arraycopy throws if the id has fewer than six
	    // bytes.
	    System.arraycopy(StringUtils.leftPad(deviceId, 6, '0').getBytes(), 0, returnMessage, 0x04, 6);
	    
	    // The first two bytes of the Q&T session id go to offsets 11 and 12.
	    System.arraycopy(hidReceiver.getQtSessionId(), 0, returnMessage, 0x0B, 2);
	    
	    hidReceiver.queueWriteMessage(returnMessage);
	  }
		
	}
}
