package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.selfpaced.QuestionList;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedListener;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedSetting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Base class for the self-paced events of the keypads. It keeps, per device id, the question list
 * the listener gave and the answers received, and builds the reply frames.
 * <p>
 * Reply frame (host to keypad, 38 bytes): [0]=0x00 report id, [1]=0x24 length, [2]=STX,
 * [3]=0x54, [4..9] device id, [10] sub-command, [11..36] data (space padded), [37]=ETX.
 * <p>
 * Multi-part frames (essay and final send, L=29 each): start part [10..11]=0,0 with [12..15] the
 * data length as 4 ASCII digits; data parts [10..11]=part id 1,2,.. with [12..27] 16 data bytes;
 * final part [10..11]=0xFF,0xFF.
 * <p>
 * send() is called one event at a time (HidReceiver.sendListenerEvent is synchronized on the
 * class), so the per-device maps are only changed there.
 */
abstract class SelfPacedEvent extends ListenerEvent {

    /**
     * Reply data byte for a valid user id, version or final send, as for presentation logins.
     */
    protected static final byte VALID = 0x02;

    /**
     * Reply data byte for an invalid user id, version or final send.
     */
    protected static final byte INVALID = 0x01;

    private static final int REPLY_SIZE = 38;

    private static final int DEVICE_ID_SIZE = 6;

    /**
     * Question lists by device id, from the keypad's first question request until its next new
     * login.
     */
    private static final ConcurrentHashMap<String, QuestionList> QUESTION_LISTS = new ConcurrentHashMap<String, QuestionList>();

    /**
     * Answers by device id, then by question number, until the keypad's next new login.
     */
    private static final ConcurrentHashMap<String, TreeMap<Integer, String>> ANSWERS = new ConcurrentHashMap<String, TreeMap<Integer, String>>();

    protected SelfPacedSetting selfPacedSetting;

    void setSelfPacedSetting(SelfPacedSetting selfPacedSetting) {
        this.selfPacedSetting = selfPacedSetting;
    }

    protected static SelfPacedListener getListener() {
        return HidReceiver.getSelfPacedListener();
    }

    /**
     * Creates a reply frame with the device id and sub-command, and spaces as data.
     */
    protected byte[] createWriteMessage(byte subCommand) {
        byte[] message = new byte[REPLY_SIZE];
        // The frame is filled with spaces first, so unused data bytes read as padding. The fixed
        // fields then overwrite their positions.
        Arrays.fill(message, SPACE);
        message[0] = HEADER;
        message[1] = SELF_PACED_RESPONSE_LENGTH;
        message[2] = STX;
        message[3] = SELF_PACED_RESPONSE_COMMAND;
        // Ids are left padded to 6 digits: "42" becomes "000042". A longer id is not cut by
        // leftPad, so only its first 6 bytes are copied.
        byte[] deviceId = StringUtils.leftPad(device.getId(), DEVICE_ID_SIZE, '0').getBytes();
        System.arraycopy(deviceId, 0, message, INDEX_START_DEVICE_ID, DEVICE_ID_SIZE);
        message[INDEX_SELF_PACED_SUB_COMMAND] = subCommand;
        // ETX goes in the last byte, index 37.
        message[REPLY_SIZE - 1] = ETX;
        return message;
    }

    /**
     * Writes text into a reply frame, cut to maxSize bytes. Null writes nothing, leaving spaces.
     */
    protected static void putText(byte[] message, int start, String text, int maxSize) {
        if (text != null) {
            byte[] bytes = text.getBytes();
            // Longer text is cut to maxSize. Shorter text leaves the rest of the field as spaces.
            System.arraycopy(bytes, 0, message, start, Math.min(bytes.length, maxSize));
        }
    }

    /**
     * Reads space padded text from a frame.
     */
    protected static String getText(byte[] message, int start, int end) {
        // trim drops the padding spaces and any control bytes at either end.
        return new String(Arrays.copyOfRange(message, start, end)).trim();
    }

    /**
     * Forgets the question list and answers of the device, for a new login.
     */
    protected void clearDevice() {
        QUESTION_LISTS.remove(device.getId());
        ANSWERS.remove(device.getId());
    }

    /**
     * Gets the device's question list, asking the listener when it has none yet.
     * @return The question list, or null if the listener gives none
     */
    protected QuestionList getQuestionList() {
        QuestionList questionList = QUESTION_LISTS.get(device.getId());
        // A null list from the listener is not stored, so the listener is asked again on the next
        // call.
        if (questionList == null) {
            questionList = getListener().getQuestionList(device);
            if (questionList != null) {
                QUESTION_LISTS.put(device.getId(), questionList);
            }
        }
        return questionList;
    }

    /**
     * Gets the number of questions of the device's question list, 0 without a list.
     */
    protected int getQuestionCount() {
        QuestionList questionList = getQuestionList();
        return (questionList == null || questionList.getQuestions() == null) ? 0
                : questionList.getQuestions().size();
    }

    /**
     * Gets question n (from 1) of the device's question list, or null if there is none.
     */
    protected Question getQuestion(int questionNumber) {
        // Numbers start at 1. Out of range gives null; this may ask the listener for the list.
        if (questionNumber < 1 || questionNumber > getQuestionCount()) {
            return null;
        }
        return getQuestionList().getQuestions().get(questionNumber - 1);
    }

    /**
     * Stores the answer to a question, read as the question expects: the keys of a multiple
     * choice answer (up to the first space) each give the question's response, joined by commas
     * ("A,C"); a key outside the question's responses makes the answer null. Any other answer is
     * text, converted with ResponseCharacterMapConverter and trimmed.
     */
    protected void putAnswer(int questionNumber, byte[] answer) {
        // An unknown question number gives a null question, so the answer is stored as text.
        Question question = getQuestion(questionNumber);
        String response;
        if (question instanceof BaseMultipleChoice) {
            response = getMultipleChoiceResponse((BaseMultipleChoice) question, answer);
        } else {
            response = ResponseCharacterMapConverter.convertResponse(answer).trim();
        }
        // The get-then-put is not atomic. It relies on send() running one event at a time.
        TreeMap<Integer, String> answers = ANSWERS.get(device.getId());
        if (answers == null) {
            answers = new TreeMap<Integer, String>();
            ANSWERS.put(device.getId(), answers);
        }
        // A later answer to the same question replaces the earlier one.
        answers.put(questionNumber, response);
    }

    private static String getMultipleChoiceResponse(BaseMultipleChoice question, byte[] keys) {
        StringBuilder builder = new StringBuilder();
        // Reading stops at the first space. Each key is read as a digit, so '3' looks up response
        // 3. With no keys the answer is "", not null.
        for (int i = 0; i < keys.length && keys[i] != SPACE; i++) {
            String response = question.getResponse(Character.getNumericValue(keys[i]));
            if (response == null) {
                return null;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(response);
        }
        return builder.toString();
    }

    /**
     * Gets one response per question, question n at index n - 1, for the questions of the list
     * and any higher question answered. Unanswered questions have a null response value.
     */
    protected List<Response> getResponses() {
        TreeMap<Integer, String> answers = ANSWERS.get(device.getId());
        int count = getQuestionCount();
        if (answers != null && !answers.isEmpty()) {
            // A higher answered number lengthens the list. For example, 5 questions with an answer
            // to 7 give 7 responses, and question 6 has a null response.
            count = Math.max(count, answers.lastKey());
        }
        List<Response> responses = new ArrayList<Response>();
        for (int questionNumber = 1; questionNumber <= count; questionNumber++) {
            Response response = new Response();
            response.setDevice(device);
            response.setParticipant(PARTICIPANT_MAP.get(device.getId()));
            response.setResponse(answers == null ? null : answers.get(questionNumber));
            responses.add(response);
        }
        return responses;
    }

    /**
     * Gets the data length of a multi-part group from its start part.
     * @return The length, or -1 without a start part or with a length that is not a number
     */
    protected int getMultiPartLength(byte[][] messages) {
        for (byte[] message : messages) {
            if (isStartMessage(message)) {
                // A digit field of "0032" gives 32. "00A5" gives -1.
                return NumberUtils.toInt(getText(message, INDEX_ESSAY_MESSAGE_SIZE_START, INDEX_ESSAY_MESSAGE_SIZE_END), -1);
            }
        }
        return -1;
    }

    /**
     * Joins the 16 data bytes of the data parts of a multi-part group, cut to length.
     * @return The data, or null when a part id is out of order or the parts hold less than length
     *         bytes
     */
    protected byte[] getMultiPartData(byte[][] messages, int length) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int partId = 1;
        for (byte[] message : messages) {
            if (!isStartMessage(message) && !isFinalMessage(message)) {
                // Part ids must run 1, 2, 3, ... in array order. Start and final parts are skipped
                // wherever they stand.
                if (getMultiMessageMessageId(message) != partId++) {
                    return null;
                }
                // Each data part adds 16 bytes. A length of 20 needs 2 parts (32 bytes), and the
                // first 20 are kept.
                data.write(message, INDEX_START_ESSAY_MESSAGE, ESSAY_PACKET_SIZE);
            }
        }
        byte[] bytes = data.toByteArray();
        // A length of 0 gives an empty array, not null.
        return (length < 0 || length > bytes.length) ? null : Arrays.copyOf(bytes, length);
    }
}
