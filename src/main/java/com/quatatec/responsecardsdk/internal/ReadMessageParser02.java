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
 * The purpose of this class is to parse all of the incoming messages from the
 * receiver and type them so different SDK events can be generated.
 */
class ReadMessageParser02 extends ReadMessageParser implements MessageProperties {
    /** Logger. */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ReadMessageParser02.class);

    ReadMessageParser02(final HidReceiver hidReceiver,
            final BlockingQueue<ReadMessage> readQueue) {
        super(hidReceiver, readQueue);
    }


    @Override
    protected void parseMessages(final List<byte[]> messages) {
        final int messagesSize = messages.size();

        // A single message is typed by its own header, while a batch is typed by the first
        // message's byte 2 only.
        if (messagesSize == 1) {
            parseMessage(messages.get(0));
        } else {
            parseMultipleMessages(messages, messagesSize);
        }

    }

    /**
     * Parse a single message based on its message type.
     *
     * @param message to parse.
     */
    protected void parseMessage(final byte[] message) {
        // Byte 1 picks the message family and byte 2 the kind within it. Messages of any other
        // family are ignored.
        switch (message[PROTOCOL_INDEX]) {
        // STX frames go through the serial switch, which also falls back to the packet handling.
        case STX:
            processSerialMessage(message);
            break;
        // Packet frames carry only receiver id and version replies. Other kinds are ignored.
        case PROTOCOL_PACKET:
            processSingleMessage(message);
            break;
        default: {
            break;
        }
        }
    }

    /**
     * Handles a NAK from the receiver. If the receiver is not initializing and
     * the first byte is 0x03, the library tries to reinitialize the receiver.
     * Otherwise the NAK is only logged.
     *
     * @param message incoming message.
     */
    private void processNak(final byte[] message) {
        // A NAK that arrives during initialization is only logged, so reinitialization is not
        // started again from inside itself.
        if ((hidReceiver.getReceiverState() != ReceiverState.INITIALIZING)
                && (message[0] == 0x03)) {
            // Byte 0 is the frame length, so only a three-byte NAK frame starts reinitialization.
            LOGGER.warn("Received NAK, will reinitialize receiver if possible");
            hidReceiver.reinitializeReceiver();
        } else {
            // This branch also takes NAK frames whose length byte is not 3, whatever the receiver
            // state.
            LOGGER.warn("Received NAK while initializing receiver");
        }
    }

    /**
     * Message type to parse if the message type is 0x02.
     *
     * @param message to parse.
     */
    protected void processSerialMessage(final byte[] message) {
        switch (message[INDEX_COMMAND]) {
        case SELF_PACED_MESSAGE:
            parseSelfPacedMessage(message);
            break;
        case SELF_PACED_RESPONSE:
            parseSelfPacedResponse(message);
            break;
        case DEVICE_SINGLE_RESPONSE:
        // Both kinds share one parser. getResponseParticipant later tells them apart to read the
        // participant id from the frame.
        case COMMAND_PARTICIPANT_ID_SINGLE_RESPONSE:
            parseDeviceSingleResponse(message);
            break;
        // All three multi response kinds build the answer the same way. Only the XR kind gets the
        // extra question check in isValidMultiResponse.
        case DEVICE_MULTI_RESPONSE_ALPHA:
        case DEVICE_MULTI_RESPONSE_XR:
        case DEVICE_MULTI_RESPONSE_NUMERIC:
            parseDeviceMultiResponse(message);
            break;
        case COMMAND_SHORT_ANSWER:
        case DEVICE_NUMERIC_RESPONSE:
            parseDeviceShortAnswerOrNumericResponse(message);
            break;
        case GET_CHANNEL_RESPONSE:
            // If parseChannel throws on a non-digit byte, run logs and skips the message, and the
            // channel is left unchanged.
            hidReceiver.setChannelInternally(parseChannel(message));
            break;
        case COMMAND_PRESENTATION_LOGINS:
            parsePresentationLoginMessage(message);
            break;
        case COMMAND_REQUEST_CUSTOM_ID:
            parseCustomIdMessage(message);
            break;

        case COMMAND_PARTICIPANT_ID:
            parseParticipantIdMessage(message);
            break;
        case NAK:
            processNak(message);
            break;
        case SELF_PACED_QUESTION_BLOCK:
            parseSelfPacedQuestionBlock(message);
            break;
        case MODE_PRESENTER_CARD:
            parsePresenterCardData(message);
            break;
        case MODE_PARTICIPANT_MESSAGE_XR:
            // A single XR participant frame goes to the same event as a multi-part one. The event
            // tells them apart by the frame count.
            parseParticipantMessageMessages(message);
            break;
        case SELF_PACED_FINAL_SEND:
            // A lone final send frame is handled as a batch of one.
            parseSelfPacedFinalSendMessages(message);
            break;
        // Unknown serial kinds fall back to the PROTOCOL_PACKET handling, so GET_DEVICE_ID and
        // GET_VERSION_RESPONSE are also accepted under family STX.
        default:
            processSingleMessage(message);
        }
    }

    /**
     * Message type to parse if the message type is 0x04.
     *
     * @param message to parse.
     */
    protected void processSingleMessage(final byte[] message) {
        switch (message[INDEX_COMMAND]) {
        case GET_DEVICE_ID:
            // The receiver id is bytes 4 to 6 as lower case hex, six characters long.
            hidReceiver.setId(Hex.encodeHexString(Arrays.copyOfRange(message,
                    INDEX_START_RECEIVER_ID, INDEX_END_RECEIVER_ID)));
            break;
        case GET_VERSION_RESPONSE:
            hidReceiver.setFirmwareVersion(parseFirmwareVersion(message));
            break;
        default:
            break;
        }
    }

    /**
     * Parse multiple messages from a single device.
     *
     * @param messages to parse.
     * @param size amount of messages to parse.
     */
    private void parseMultipleMessages(final List<byte[]> messages,
            final int size) {
        // Batches with an unknown first kind are dropped without logging.
        switch (messages.get(0)[2]) {
        case SELF_PACED_RESPONSE:
            // The whole batch goes to one event, and its frames are not typed one by one.
            parseSelfPacedEssayMessages(convertMessageListToArray(messages));
            break;
        case SELF_PACED_FINAL_SEND:
            parseSelfPacedFinalSendMessages(convertMessageListToArray(messages));
            break;
        case ESSAY:
            // Only the essay path keeps the List. The other events parse varargs, so they get an
            // array.
            parseEssayMessages(messages);
            break;
        case MODE_PARTICIPANT_MESSAGE:
            parseParticipantMessageMessages(convertMessageListToArray(messages));
            break;
        default:
            break;
        }
    }

    /**
     * Parse an essay question.
     *
     * @param messages to parse.
     */
    protected void parseEssayMessages(final List<byte[]> messages) {
        final StringBuilder stringBuilder = new StringBuilder();
        // One Response is filled across all frames. Each final frame queues a new event that holds
        // this same Response with the text gathered so far.
        final Response response = new Response();
        int essayMessageSize = 0;
        // Frames are read in arrival order. A start frame that comes after text frames resets the
        // remaining length.
        for (byte[] message : messages) {
            if (isMultiMessageStartMessage(message)) {
                // A start message whose bytes 12 to 15 are not digits makes parseInt throw
                // NumberFormatException.
                essayMessageSize = Integer.parseInt(new String(Arrays.copyOfRange(message,
                        INDEX_ESSAY_MESSAGE_SIZE_START, INDEX_ESSAY_MESSAGE_SIZE_END)));
            } else if (isMultiMessageFinalMessage(message)) {
                // The event is queued only when the final marker arrives. If the batch has no
                // final message, nothing is sent.
                response.setResponse(stringBuilder.toString());
                final ResponseReceivedEvent responseReceivedEvent = new ResponseReceivedEvent();
                responseReceivedEvent.setResponse(response);
                hidReceiver.queueListenerEvent(responseReceivedEvent);
            } else {
                // Byte 12 to 15 of the start message gives the total text length as ASCII digits.
                // Each middle message carries up to 16 characters at bytes 12 to 27. For a length
                // of 40 the first two middle messages take 16 each (40 to 24 to 8), and the third
                // takes the last 8.
                if (essayMessageSize > ESSAY_PACKET_SIZE) {
                    stringBuilder
                            .append(ResponseCharacterMapConverter.convertResponse(Arrays
                                    .copyOfRange(message, INDEX_START_ESSAY_MESSAGE,
                                            INDEX_END_ESSAY_MESSAGE)));
                    essayMessageSize = essayMessageSize - ESSAY_PACKET_SIZE;
                } else {
                    // With a remaining length of 0 the range is empty and the chunk adds no text.
                    // A length past the end of the frame is padded with zero bytes by copyOfRange.
                    stringBuilder
                            .append(ResponseCharacterMapConverter.convertResponse(Arrays
                                    .copyOfRange(message, INDEX_START_ESSAY_MESSAGE,
                                            INDEX_START_ESSAY_MESSAGE + Math.max(essayMessageSize, 0))));
                    // Device and participant are taken only from the message that holds the last
                    // chunk. If no start message came first, the remaining length stays 0 and
                    // every chunk goes through this branch.
                    response.setDevice(getResponseDevice(message));
                    response.setParticipant(getResponseParticipant(message));
                }
            }
        }
    }

    /**
     * Parse the last message of a self paced batch of messages.
     *
     * @param messages to parse.
     */
    protected void parseSelfPacedFinalSendMessages(final byte[] ...messages) {
        SelfPacedFinalSendEvent selfPacedFinalSendEvent = new SelfPacedFinalSendEvent();
        sendSelfPacedEvent(selfPacedFinalSendEvent, messages);
    }

    /**
     * Parse an essay question in self paced mode.
     *
     * @param messages to parse.
     */
    protected void parseSelfPacedEssayMessages(final byte[] ...messages) {
        SelfPacedEssayResponseReceivedEvent selfPacedEssayResponseReceivedEvent = new SelfPacedEssayResponseReceivedEvent();
        sendSelfPacedEvent(selfPacedEssayResponseReceivedEvent, messages);
    }

    /**
     * Parse a participant message.
     *
     * @param messages to parse.
     */
    protected void parseParticipantMessageMessages(final byte[] ...messages) {
        // Participant messages, including '?' questions from single responses, are dropped unless
        // the receiver has them enabled.
        if (this.hidReceiver.isParticipantMessageEnabled()) {
            final ParticipantMessageReceivedEvent 
                participantMessageReceivedEvent = new 
                        ParticipantMessageReceivedEvent();
            sendListenerEvent(participantMessageReceivedEvent, messages);
        }
    }

    /**
     * Convert a <code>List</code> to an array.
     *
     * @param messageList to convert.
     * @return array of messages representing the <code>List</code> of messages.
     */
    private byte[][] convertMessageListToArray(final List<byte[]> messageList) {
        final byte[][] messages = new byte[messageList.size()][];
        for (int i = 0; i < messageList.size(); i++) {
            // Each element is the same frame array. Frames are not copied.
            messages[i] = messageList.get(i);
        }
        return messages;
    }



    /**
     * Determines if the message is a multi-message start message.
     *
     * @param message to parse.
     * @return <code>true</code> if the message is multi-message start message,
     * <code>false</code> otherwise.
     */
    private boolean isMultiMessageStartMessage(byte[] message) {
        return (message[INDEX_START_MULTI_MESSAGE_1] == MULTIPLE_MESSAGES_START_MESSAGE)
                && (message[INDEX_START_MULTI_MESSAGE_2] == MULTIPLE_MESSAGES_START_MESSAGE);
    }

    /**
     * Determines if the message is a multi-message final message.
     *
     * @param message to parse.
     * @return <code>true</code> if the message is multi-message final message,
     * <code>false</code> otherwise.
     */
    private boolean isMultiMessageFinalMessage(byte[] message) {
        return (message[INDEX_START_MULTI_MESSAGE_1] == MULTIPLE_MESSAGES_FINAL_MESSAGE)
                && (message[INDEX_START_MULTI_MESSAGE_2] == MULTIPLE_MESSAGES_FINAL_MESSAGE);
    }

    /**
     * Determines if the message is a multi-message id message, that is, the
     * id in byte 10 is less than 32.
     *
     * @param message to parse.
     * @return <code>true</code> if the message is multi-message id message and
     *      is less than a value of 32, <code>false</code> otherwise.
     */
    protected boolean isMultiMessageIdMessage(byte[] message) {
        // Masking with 0xFF reads byte 10 as unsigned 0 to 255; without it the bytes 0x80 to 0xFF
        // would be negative and pass the < 32 test.
        return (message[INDEX_MULTI_MESSAGE_ID_START] & 0xFF) < 32;
    }

    /**
     * Determines if the message is a multi-message.
     *
     * @param message to parse.
     * @return <code>true</code> if the message is multi-message, <code>false</code>
     *      otherwise.
     */
    protected boolean isMultiMessage(byte[] message) {
        // Because && binds tighter than ||, the start, final and id checks apply only to
        // SELF_PACED_RESPONSE messages. An ESSAY or SELF_PACED_FINAL_SEND message always counts as
        // multi-message whatever bytes 10 and 11 hold.
        return (message[INDEX_COMMAND] == ESSAY)
                ||
                (message[INDEX_COMMAND] == SELF_PACED_FINAL_SEND)
                ||
                (message[INDEX_COMMAND] == SELF_PACED_RESPONSE)
                        && (
                            (isMultiMessageStartMessage(message))
                            || (isMultiMessageFinalMessage(message))
                            || (isMultiMessageIdMessage(message)))
                            ;
    }


    /**
     * Parses the firmware version from the byte[] message.
     *
     * @param message to parse.
     * @return The firmware version as a string.
     */
    protected String parseFirmwareVersion(final byte[] message) {
        StringBuilder builder = new StringBuilder();
        // Bytes 4 and 5 are single characters, so '1' and '2' give "1.2".
        builder.append((char) message[INDEX_GET_VERSION_MAJOR]).append('.');
        builder.append((char) message[INDEX_GET_VERSION_MINOR]);
        return builder.toString();
    }

    /**
     * Used to parse the channel from the message.
     *
     * @param message to parse.
     * @return channel integer.
     */
    protected int parseChannel(final byte[] message) {
        byte[] channel = Arrays.copyOfRange(message, INDEX_START_GET_CHANNEL, INDEX_END_GET_CHANNEL);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < channel.length; i++) {
            // Each byte is cast with no charset. A negative byte becomes a char from 0xFF80 up,
            // which parseInt rejects.
            builder.append((char) channel[i]);
        }
        // Three ASCII digit bytes at bytes 4 to 6, such as "041", become the channel 41. A byte
        // that is not a digit throws NumberFormatException.
        return Integer.parseInt(builder.toString());
    }

    /**
     * Parse a short answer or numeric device response.
     *
     * @param message to parse.
     */
    protected void parseDeviceShortAnswerOrNumericResponse(
            final byte[] message) {
        // Queued whatever isQuestion says, unlike single and multi responses, which return null
        // when no question is active.
        queueResponse(message, getShortAnswerOrNumericResponse(message));
    }

    /**
     * Parse a device multi-response message.
     *
     * @param message to parse.
     */
    protected void parseDeviceMultiResponse(final byte[] message) {
        queueResponse(message, getPresentationMultiResponse(message));
    }

    /**
     * Parse a single device response. Participant question responses are
     * passed on as participant messages.
     *
     * @param message to parse.
     */
    protected void parseDeviceSingleResponse(final byte[] message) {
        // A '?' question is never queued as a response, even when no question is active.
        if (!isParticipantQuestionResponse(message)) {
            queueResponse(message, getResponseString(message));
        } else {
            parseParticipantMessageMessages(message);
        }
    }

    /**
     * Determines if the message is a participant response message.
     *
     * @param message to parse.
     * @return <code>true</code> if the message is a participant response message,
     *      <code>false</code> otherwise.
     */
    protected boolean isParticipantQuestionResponse(final byte[] message) {
        // A 12-byte DEVICE_SINGLE_RESPONSE message with '?' in byte 10 is a participant question, not
        // an answer.
        return ((message[INDEX_COMMAND] == DEVICE_SINGLE_RESPONSE)
                && (message.length == PARTICIPANT_QUESTION_MESSAGE_LENGTH)
                && (message[INDEX_SINGLE_RESPONSE] == PARTICIPANT_QUESTION_RESPONSE));
    }

    /**
     * Queues a response event for the listeners.
     *
     * @param message to parse.
     * @param responseString to parse.
     */
    private void queueResponse(final byte[] message,
            final String responseString) {
        // A null response string stops the event. This happens when no question is active or a
        // 0x6d multi response fails isValidMultiResponse.
        if ((responseString != null) && isValidSessionMessage(message)) {
            final Response response = new Response();
            response.setDevice(getResponseDevice(message));
            response.setParticipant(getResponseParticipant(message));
            response.setResponse(responseString);
            final ResponseReceivedEvent responseReceivedEvent = new ResponseReceivedEvent();
            responseReceivedEvent.setResponse(response);
            hidReceiver.queueListenerEvent(responseReceivedEvent);
            // Checked after queueing, so a device that has not logged in still has its response
            // delivered and then prompts a login.
            checkPresentationLoginStatus(response.getDevice());
        }
    }

    /**
     * Determines whether the message is valid for the current session.
     *
     * @param message to parse.
     * @return <code>true</code> if there is no session or the message is longer
     *      than 12 bytes, <code>false</code> otherwise.
     */
    private boolean isValidSessionMessage(byte[] message) {
        // While a session is active, messages of 12 bytes or fewer are dropped. The second null
        // check always holds once the first one fails.
        return (hidReceiver.getSessionId() == null)
                ||
                ((hidReceiver.getSessionId() != null) && (message.length > 12));
    }

    /**
     * Enables presentation login if a session is active and the device has not
     * logged in yet.
     *
     * @param device information.
     */
    private void checkPresentationLoginStatus(final Device device) {
        // != compares references. This works because autoboxing true stores the Boolean.TRUE
        // instance, and a missing entry gives null. Every response from such a device calls
        // enablePresentationLogin again while the session lasts.
        if ((hidReceiver.getSessionId() != null)
                && (PresentationLoginEvent.getDeviceLoginStatus().get(
                        device.getId()) != Boolean.TRUE)) {
            hidReceiver.enablePresentationLogin();
        }
    }

    /**
     * Get the device information from the message.
     *
     * @param message with device information.
     * @return device.
     */
    protected Device getResponseDevice(final byte[] message) {
        final Device device = new Device();
        // Uses the platform default charset and is not trimmed. This exact string is the key for
        // PARTICIPANT_MAP and QT_ALIAS_MAP.
        device.setId(new String(Arrays.copyOfRange(message, INDEX_START_DEVICE_ID, INDEX_END_DEVICE_ID)));
        return device;
    }

    /**
     * Gets the response string equivalent from the message.
     *
     * @param message to parse.
     * @return string.
     */
    protected String getResponseString(final byte[] message) {
        String response = null;
        // With no active question the result is null, and queueResponse drops the message.
        if (hidReceiver.isQuestion()) {
            response = getPresentationResponse(message);
        }
        return response;
    }

    /**
     * Gets the concatenated multi-response response string equivalent from the
     * message.
     *
     * @param message to parse.
     * @return string.
     */
    protected String getPresentationMultiResponse(final byte[] message) {
        String response = null;
        if (hidReceiver.isQuestion() && isValidMultiResponse(message)) {
            // The active question must be a BaseMultipleChoice. Any other type throws
            // ClassCastException, which run logs.
            final BaseMultipleChoice question = 
                    (BaseMultipleChoice) hidReceiver.getQuestion();
            int index = 12;
            final StringBuilder builder = new StringBuilder();
            // Response characters are read from byte 12 up to the first space or the end of the
            // message. Each one is mapped through the question, and the results are joined by
            // commas, such as "A,C".
            while ((index < message.length) && (message[index] != SPACE)) {
                final int currentCharacter = message[index++];
                if (builder.length() > 0) {
                    builder.append(',');
                }
                // getNumericValue turns the ASCII digit '3' into 3. A byte that is not a digit
                // gives -1.
                builder.append(question.getResponse(Character.getNumericValue(currentCharacter)));
            }
            response = builder.toString();
        }
        return response;
    }

    /**
     * Determine whether the multi response message is okay.
     *
     * @param message to parse.
     * @return false for a 0x6d message whose question is not zero based numeric
     *      with duplicates allowed, true otherwise.
     */
    private boolean isValidMultiResponse(final byte[] message) {
        boolean isValid = false;
        if (message[INDEX_COMMAND] == DEVICE_MULTI_RESPONSE_XR) {
            // An XR multi response needs an active MultipleResponseMultipleChoice, or the cast
            // throws.
            final MultipleResponseMultipleChoice question = 
                    (MultipleResponseMultipleChoice) hidReceiver.getQuestion();
            // A 0x6d multi response is accepted only for a zero based numeric question that allows
            // duplicates. Any other message type passes.
            isValid = (question.getType() == MultipleChoiceType.NUMERIC_ZERO_BASED) && question.isAllowDuplicates();
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Get a short answer or numeric response value.
     *
     * @param message to parse.
     * @return value of the numeric/short answer response.
     */
    protected String getShortAnswerOrNumericResponse(final byte[] message) {
        // An all-space answer trims to an empty string. It is still queued, because only null
        // stops queueResponse.
        return 
            ResponseCharacterMapConverter.convertResponse(Arrays.copyOfRange(message,
                    INDEX_START_SHORT_ANSWER_MESSAGE, INDEX_END_SHORT_ANSWER_MESSAGE)).trim();
    }

    /**
     * Get the response as a string.
     *
     * @param message to parse.
     * @return string representing the response.
     */
    protected String getPresentationResponse(final byte[] message) {
        final BaseMultipleChoice question = 
                (BaseMultipleChoice) hidReceiver.getQuestion();
        // 29-byte messages carry the response at byte 27
        int index = (message.length == 29) ? 27 : 10;
        // Any length other than 29 reads byte 10. getNumericValue turns '2' into 2 before the
        // question maps it to its answer.
        final int keyValue = Character.getNumericValue(message[index]);
        return question.getResponse(keyValue);
    }

    /**
     * Gets the participant from the message, or from the participant map by
     * device id.
     *
     * @param message to parse.
     * @return Participant.
     */
    protected Participant getResponseParticipant(final byte[] message) {
        Participant participant = null;
        switch (message[INDEX_COMMAND]) {
        case COMMAND_PARTICIPANT_ID_SINGLE_RESPONSE:
            participant = new Participant();
            // For COMMAND_PARTICIPANT_ID_SINGLE_RESPONSE messages the participant id is bytes 12 to
            // 26, trimmed. Other kinds fall back to the id stored for the device, or null if none
            // is stored.
            participant.setId(new String(Arrays.copyOfRange(message, 12, 27))
                    .trim());
            break;
        default:
            break;
        }
        
        // Looked up by the untrimmed device id, the same key parseParticipantIdMessage stores
        // under.
        if(participant == null){
            String deviceId = getResponseDevice(message).getId();
            if(ListenerEvent.PARTICIPANT_MAP.containsKey(deviceId)){
                participant = ListenerEvent.PARTICIPANT_MAP.get(deviceId);
                LOGGER.debug("Got participant from map " + deviceId + ", " + participant.getId());
            }
        }
        return participant;

    }

    /**
     * Parse the presenter card data from the byte array.
     *
     * @param message to parse.
     */
    protected void parsePresenterCardData(final byte[] message) {
        // Presenter card keys are dropped unless the receiver has them enabled.
        if (this.hidReceiver.isPresenterCardEnabled()) {
            final PresenterCardCommandReceivedEvent 
                presenterCardCommandReceivedEvent = new 
                        PresenterCardCommandReceivedEvent();

            sendListenerEvent(presenterCardCommandReceivedEvent, message);
        }
    }

    /**
     * Parse a self paced message based on the id in byte 10.
     *
     * @param message used to parse.
     */
    protected void parseSelfPacedMessage(final byte[] message) {
        SelfPacedEvent selfPacedEvent = null;
        // A self paced id with no case leaves the event null. sendSelfPacedEvent then drops the
        // message without notice.
        switch (message[INDEX_SELF_PACED_SUB_COMMAND]) {
        case SELF_PACED_INITIAL_MESSAGE:
            selfPacedEvent = new SelfPacedInitialMessageEvent();
            break;
        case SELF_PACED_FINAL_MESSAGE:
            selfPacedEvent = new SelfPacedFinalMessageEvent();
            break;
        case SELF_PACED_QUESTION_LIST_DESCRIPTION:
            selfPacedEvent = new SelfPacedQuestionListDescriptionEvent();
            break;
        case SELF_PACED_QUESTION_COUNT:
            selfPacedEvent = new SelfPacedQuestionCountEvent();
            break;
        case SELF_PACED_VERIFY_VERSION:
            selfPacedEvent = new SelfPacedVerifyVersionEvent();
            break;
        case SELF_PACED_LOGIN_INITIATED:
            selfPacedEvent = new SelfPacedLoginInitiatedEvent();
            break;
        case SELF_PACED_VERIFY_USER_ID:
            selfPacedEvent = new SelfPacedVerifyUserIdEvent();
            break;
        case SELF_PACED_LOGIN_CANCELLED:
            selfPacedEvent = new SelfPacedLoginCancelledEvent();
            break;
        case SELF_PACED_WAITING_TO_START:
            selfPacedEvent = new SelfPacedWaitingToStartEvent();
            break;
        case SELF_PACED_STARTING_QUESTIONS:
            selfPacedEvent = new SelfPacedStartingQuestionsEvent();
            break;
        default:
            break;
        }
        sendSelfPacedEvent(selfPacedEvent, message);
    }

    /**
     * Parses and queues a self paced event.
     *
     * @param selfPacedEvent to parse.
     * @param message to parse.
     */
    private void sendSelfPacedEvent(final SelfPacedEvent selfPacedEvent,
            final byte[] ...message) {
        if (selfPacedEvent != null) {
            // Parsed before queueing, so a parse exception leaves nothing queued and run logs it.
            selfPacedEvent.parse(message);
            hidReceiver.queueSelfPacedEvent(selfPacedEvent);
        }
    }

    /**
     * Parses and queues a listener event.
     *
     * @param listenerEvent to parse.
     * @param message to parse.
     */
    private void sendListenerEvent(final ListenerEvent listenerEvent,
            final byte[] ...message) {
        if (listenerEvent != null) {
            // Parsed before queueing, so an event that fails to parse is never queued.
            listenerEvent.parse(message);
            hidReceiver.queueListenerEvent(listenerEvent);
        }
    }

    /**
     * Parses the byte[] message to generate a self paced question block.
     *
     * @param message that has a question block we want to parse.
     */
    protected void parseSelfPacedQuestionBlock(final byte[] message) {
        final SelfPacedQuestionBlockEvent selfPacedQuestionBlockEvent = new 
                SelfPacedQuestionBlockEvent();
        sendSelfPacedEvent(selfPacedQuestionBlockEvent, message);
    }

    /**
     * Parse a single item response when in self paced mode.
     *
     * @param message to parse.
     */
    protected void parseSelfPacedResponse(final byte[] message) {
        // Self paced messages that are part of a batch are skipped here. They are handled when the
        // whole batch arrives.
        if (!isMultiMessage(message)) {
            final SelfPacedResponseReceivedEvent 
                selfPacedResponseReceivedEvent = new 
                        SelfPacedResponseReceivedEvent();
            sendSelfPacedEvent(selfPacedResponseReceivedEvent, message);
        }
    }

    /**
     * Parses the byte[] message to see if there is a login event occurring.
     *
     * @param message with the potential login data.
     */
    protected void parsePresentationLoginMessage(final byte[] message) {
        // Login messages are ignored unless a session is active.
        if (hidReceiver.getSessionId() != null) {
            final PresentationLoginEvent presentationLoginEvent = new PresentationLoginEvent();
            // The event keeps the session id returned now. getWriteMessage needs at least two
            // bytes of it.
            presentationLoginEvent.setSessionId(hidReceiver.getSessionId());
            sendListenerEvent(presentationLoginEvent, message);
        }
    }

    /**
     * Parses the byte[] message to see if there is a qt alias.
     *
     * @param message with the potential custom id data.
     */
    protected void parseCustomIdMessage(final byte[] message) {
        // Alias requests get no reply and store nothing while no QT session is active.
        if (hidReceiver.getQtSessionId() != null) {
            String deviceId = getResponseDevice(message).getId();
            // The reply below is still sent when the device already has an alias, so each alias
            // request is answered.
            if(!ListenerEvent.QT_ALIAS_MAP.containsKey(deviceId)){
                // The alias is byte 27 read as unsigned, so a byte of -1 becomes "255". Only the
                // first alias seen for a device is kept; later ones are ignored.
                String customId = Integer.toString(message[INDEX_CUSTOM_ID] & 0xFF);
                ListenerEvent.QT_ALIAS_MAP.put(deviceId, customId);                
            }
            
            // Reply to the device with its id and the QT session id
            byte[] returnMessage = new byte[] { 0, 36, 2, 84,
                    0,  0, 0, 0, 0, 0,
                    97, 0, 0, 32, 32,
                    32, 32, 32, 32, 32,
                    32, 32, 32, 32, 32,
                    32, 32, 32, 32, 32,
                    32, 32, 32, 32, 32,
                    32, 32, 3 };
            
            // The device id is left padded with '0' to six characters and written into bytes 4 to
            // 9. An id longer than six characters is cut to its first six bytes; a multi-byte
            // character set could also make getBytes() shorter than six and throw.
            System.arraycopy(StringUtils.leftPad(deviceId, 6, '0').getBytes(), 0, returnMessage, INDEX_START_DEVICE_ID, 6);
            // Only the first two bytes of the QT session id are copied into bytes 11 and 12; it
            // must hold at least two bytes or arraycopy throws.
            System.arraycopy(hidReceiver.getQtSessionId(), 0, returnMessage,
                    INDEX_REQUEST_QT_CUSTOM_ID_SESSION_ID_START, 2);
            hidReceiver.queueWriteMessage(returnMessage);
        }
    }

    /**
     * Parses the byte[] message to see if there are any participant ids to store.
     *
     * @param message with the potential participant data.
     */
    protected void parseParticipantIdMessage(final byte[] message) {
        // Keyed by the untrimmed device id, matching the lookup in getResponseParticipant.
        String deviceId = getResponseDevice(message).getId();
        // The first participant id seen for a device is kept; later ones are ignored.
        if(!ListenerEvent.PARTICIPANT_MAP.containsKey(deviceId)){
            final Participant participant = new Participant();
            // Bytes 12 to 26, trimmed, the same range getResponseParticipant reads for
            // COMMAND_PARTICIPANT_ID_SINGLE_RESPONSE.
            participant.setId(new String(Arrays.copyOfRange(message, 12, 27)).trim());
            ListenerEvent.PARTICIPANT_MAP.put(deviceId, participant);
            LOGGER.debug("Added participant to map " + deviceId + ", " + participant.getId());

        }
        
    }
}
