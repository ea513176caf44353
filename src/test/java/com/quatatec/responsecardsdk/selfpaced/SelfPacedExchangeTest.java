package com.quatatec.responsecardsdk.selfpaced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.internal.Question;
import com.quatatec.responsecardsdk.internal.SelfPacedTestSupport;
import com.quatatec.responsecardsdk.internal.StandInReceivers;
import com.quatatec.responsecardsdk.question.Essay;
import com.quatatec.responsecardsdk.question.MultipleChoiceType;
import com.quatatec.responsecardsdk.question.MultipleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.Numeric;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.TrueFalse;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ReceiverStandIn;

/**
 * Keypad frames sent through a stand-in receiver reach the self-paced listener, and the reply
 * frames written back to the device carry the listener's answers.
 */
public class SelfPacedExchangeTest {

    private static final int SELF_PACED_MESSAGE = 0x81;
    private static final int RESPONSE = 0x82;
    private static final int QUESTION_BLOCK = 0x87;
    private static final int FINAL_SEND = 0x76;
    private static final int REPLY = 0x54;
    private static final byte VALID = 0x02;
    private static final byte INVALID = 0x01;

    private ReceiverStandIn device;
    private Receiver receiver;
    private SelfPacedSettingBuilder setting;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void openReceiver() {
        device = new ReceiverStandIn(2, "A1B2C3", "1.2", 41);
        receiver = StandInReceivers.open(device);
        setting = new SelfPacedSettingBuilder();
        setting.setReceivers(Collections.singletonList(receiver));
        setting.setSelfPacedListener(listener);
    }

    @After
    public void closeReceiver() {
        SelfPacedTestSupport.stop(setting.build());
        StandInReceivers.close(receiver);
    }

    @Test
    public void keypadGoesFromLoginToFinalSend() throws Exception {
        String keypad = "SP0001";
        setting.setDisplayUserIdPrompt(UserIdPromptMode.ON);
        setting.setDisplayVersionPrompt(true);
        setting.setDisplayInitialMessage(true);
        setting.setDisplayFinalMessage(FinalMessageMode.ON);
        SelfPacedTestSupport.start(setting.build());
        listener.token = "TOK001";
        listener.questionList = new TestQuestionList("Chapter one", new SingleResponseMultipleChoice(
                MultipleChoiceType.ALPHA, 4), new MultipleResponseMultipleChoice(MultipleChoiceType.NUMERIC,
                false, 5), new TrueFalse(), new Numeric(), new Essay());

        // Login: a new session with a new token, the prompts of the setting and the custom id.
        byte[] login = frame(keypad, SELF_PACED_MESSAGE, 0xf1, 14, "OLD123");
        login[27] = 7;
        byte[] reply = exchange(keypad, 0xf1, login);
        assertEquals(0x00, reply[11]);
        assertEquals(0x3D, reply[12]);
        assertEquals("TOK001", text(reply, 13, 19));
        assertEquals(6, listener.offeredToken.length());
        assertFalse("OLD123".equals(listener.offeredToken));
        assertTrue(device.isModeEnabled(0x76));
        assertTrue(device.isModeEnabled(0x82));

        assertEquals(INVALID, exchange(keypad, 0xf3, frame(keypad, SELF_PACED_MESSAGE, 0xf3, 12, "BAD"))[11]);
        assertEquals(VALID, exchange(keypad, 0xf3, frame(keypad, SELF_PACED_MESSAGE, 0xf3, 12, "STUDENT1"))[11]);
        assertEquals(INVALID, exchange(keypad, 0xf2, frame(keypad, SELF_PACED_MESSAGE, 0xf2, 12, "1"))[11]);
        assertEquals(VALID, exchange(keypad, 0xf2, frame(keypad, SELF_PACED_MESSAGE, 0xf2, 12, "2"))[11]);

        reply = exchange(keypad, 0xf7, frame(keypad, SELF_PACED_MESSAGE, 0xf7, 12, ""));
        assertEquals("Quiz of the day!", text(reply, 11, 27));
        assertEquals("Welcome   ", text(reply, 27, 37));

        // Questions: count, description and blocks of twelve (mode byte, response count).
        assertEquals(5, exchange(keypad, 0xf4, frame(keypad, SELF_PACED_MESSAGE, 0xf4, 12, ""))[13]);
        assertEquals(String.format("%-24s", "Chapter one"),
                text(exchange(keypad, 0xf5, frame(keypad, SELF_PACED_MESSAGE, 0xf5, 12, "")), 13, 37));
        byte[] blockRequest = frame(keypad, QUESTION_BLOCK, 0x20, 12, "");
        blockRequest[12] = 0;
        reply = exchange(keypad, QUESTION_BLOCK, blockRequest);
        assertEquals(0, reply[11]);
        assertEquals(Arrays.toString(new byte[] {0x6b, 4, (byte) 0x8a, 5, 0x6b, 2, 0x78, 0, (byte) 0x86, 0}),
                Arrays.toString(Arrays.copyOfRange(reply, 12, 22)));
        assertEquals(String.format("%14s", ""), text(reply, 22, 36));
        blockRequest[12] = 1;
        assertEquals(String.format("%24s", ""), text(exchange(keypad, QUESTION_BLOCK, blockRequest), 12, 36));
        assertEquals(1, listener.count("questionList"));

        notification(keypad, 0xe1, "waitingToStart");
        notification(keypad, 0xe3, "startingQuestions");

        // Answers: single responses and an essay are kept; the final send adds its records.
        device.sendFrame(response(keypad, 1, "3"));
        device.sendFrame(response(keypad, 3, "2"));
        String essay = "It was a good story.";
        sendParts(keypad, RESPONSE, essay.getBytes(), 5, (byte) 0);
        byte[] records = records("\u000224", "\u00031", "\u000412.5");
        byte checksum = checksum(records);

        device.clearWritten();
        sendParts(keypad, FINAL_SEND, records, 0, (byte) (checksum + 1));
        reply = awaitReply(keypad, FINAL_SEND);
        assertEquals(INVALID, reply[11]);
        assertNull(listener.finalResponses);

        device.clearWritten();
        sendParts(keypad, FINAL_SEND, records, 0, checksum);
        assertEquals(VALID, awaitReply(keypad, FINAL_SEND)[11]);
        List<String> values = new ArrayList<String>();
        for (Response response : listener.finalResponses) {
            values.add(response.getResponse());
            assertEquals(keypad, response.getDevice().getId());
            assertEquals("7", response.getDevice().getCustomId());
            assertEquals("STUDENT1", response.getParticipant().getId());
        }
        assertEquals(Arrays.asList("C", "2,4", "True", "12.5", essay), values);

        reply = exchange(keypad, 0xf6, frame(keypad, SELF_PACED_MESSAGE, 0xf6, 12, ""));
        assertEquals("Thank you       ", text(reply, 11, 27));
        assertEquals("Bye       ", text(reply, 27, 37));

        notification(keypad, 0xe2, "loginCancelled");
    }

    @Test
    public void resumedLoginKeepsTokenAndSettingsOffLeaveMessagesBlank() throws Exception {
        String keypad = "SP0002";
        SelfPacedTestSupport.start(setting.build());
        listener.mode = SelfPacedMode.RESUME;

        byte[] login = frame(keypad, SELF_PACED_MESSAGE, 0xf1, 14, "OLD123");
        login[27] = 0;
        byte[] reply = exchange(keypad, 0xf1, login);
        assertEquals(0x01, reply[11]);
        assertEquals(0x08, reply[12]);
        assertEquals("OLD123", text(reply, 13, 19));
        assertEquals("OLD123", listener.offeredToken);

        String blank = String.format("%26s", "");
        assertEquals(blank, text(exchange(keypad, 0xf7, frame(keypad, SELF_PACED_MESSAGE, 0xf7, 12, "")), 11, 37));
        assertEquals(blank, text(exchange(keypad, 0xf6, frame(keypad, SELF_PACED_MESSAGE, 0xf6, 12, "")), 11, 37));
        assertEquals(0, listener.count("initialMessage") + listener.count("finalMessage"));
        assertEquals(0, exchange(keypad, 0xf4, frame(keypad, SELF_PACED_MESSAGE, 0xf4, 12, ""))[13]);

        // Without a question list an answer is plain text; an empty final send checks out.
        device.sendFrame(response(keypad, 1, "42"));
        Thread.sleep(300); // parsers run in parallel and the answer has no reply to wait for
        device.clearWritten();
        sendParts(keypad, FINAL_SEND, new byte[0], 0, (byte) 0);
        assertEquals(VALID, awaitReply(keypad, FINAL_SEND)[11]);
        assertEquals(1, listener.finalResponses.size());
        assertEquals("42", listener.finalResponses.get(0).getResponse());
        assertNull(listener.finalResponses.get(0).getParticipant());
        assertNull(listener.finalResponses.get(0).getDevice().getCustomId());
    }

    /** A 29-byte keypad frame, space padded, with text at start. */
    private static byte[] frame(String keypad, int command, int subCommand, int start, String text) {
        byte[] frame = new byte[29];
        Arrays.fill(frame, (byte) 0x20);
        frame[0] = 29;
        frame[1] = 0x02;
        frame[2] = (byte) command;
        frame[3] = 0;
        System.arraycopy(keypad.getBytes(), 0, frame, 4, 6);
        frame[10] = (byte) subCommand;
        System.arraycopy(text.getBytes(), 0, frame, start, text.length());
        frame[28] = 0x03;
        return frame;
    }

    private static byte[] response(String keypad, int questionNumber, String answer) {
        byte[] frame = frame(keypad, RESPONSE, 0x6b, 12, answer);
        frame[11] = (byte) questionNumber;
        return frame;
    }

    /** Start part (length, question number at [16] if not 0), 16-byte data parts, final part. */
    private void sendParts(String keypad, int command, byte[] data, int questionNumber, byte checksum) {
        byte[] start = frame(keypad, command, 0, 12, String.format("%04d", data.length));
        start[11] = 0;
        if (questionNumber != 0) {
            start[16] = (byte) questionNumber;
        }
        device.sendFrame(start);
        for (int part = 0; part * 16 < data.length; part++) {
            byte[] frame = frame(keypad, command, 0, 12, "");
            frame[11] = (byte) (part + 1);
            System.arraycopy(data, part * 16, frame, 12, Math.min(16, data.length - part * 16));
            device.sendFrame(frame);
        }
        byte[] last = frame(keypad, command, 0xff, 12, "");
        last[11] = (byte) 0xff;
        last[15] = checksum;
        device.sendFrame(last);
    }

    private static byte[] records(String... records) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String record : records) {
            if (data.size() > 0) {
                data.write(0x1c);
            }
            data.write(record.getBytes("ISO-8859-1"));
        }
        return data.toByteArray();
    }

    private static byte checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }

    private byte[] exchange(String keypad, int subCommand, byte[] frame) {
        device.clearWritten();
        device.sendFrame(frame);
        return awaitReply(keypad, subCommand);
    }

    /** The reply frame: 38 bytes, keypad id, sub-command, ETX. */
    private byte[] awaitReply(String keypad, int subCommand) {
        byte[] reply = device.awaitWritten(REPLY, 3000);
        assertNotNull("no reply to " + Integer.toHexString(subCommand), reply);
        assertEquals(38, reply.length);
        assertEquals(0x24, reply[1]);
        assertEquals(keypad, text(reply, 4, 10));
        assertEquals((byte) subCommand, reply[10]);
        assertEquals(0x03, reply[37]);
        return reply;
    }

    private void notification(String keypad, int subCommand, String call) throws InterruptedException {
        int before = listener.count(call);
        device.clearWritten();
        device.sendFrame(frame(keypad, SELF_PACED_MESSAGE, subCommand, 12, ""));
        for (int i = 0; i < 300 && listener.count(call) == before; i++) {
            Thread.sleep(10);
        }
        assertEquals(before + 1, listener.count(call));
        assertNull(device.awaitWritten(REPLY, 200));
    }

    private static String text(byte[] frame, int start, int end) {
        return new String(Arrays.copyOfRange(frame, start, end));
    }

    private static final class TestQuestionList implements QuestionList {
        private final String description;
        private final List<Question> questions;

        TestQuestionList(String description, Question... questions) {
            this.description = description;
            this.questions = Arrays.asList(questions);
        }

        public String getId() {
            return "2";
        }

        public String getDescription() {
            return description;
        }

        public List<Question> getQuestions() {
            return questions;
        }
    }

    /** Answers as a client would and records the calls it gets. */
    static final class RecordingListener implements SelfPacedListener {
        volatile SelfPacedMode mode = SelfPacedMode.NEW;
        volatile String token;
        volatile String offeredToken;
        volatile QuestionList questionList;
        volatile List<Response> finalResponses;
        private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        int count(String call) {
            return Collections.frequency(new ArrayList<String>(calls), call);
        }

        public SelfPacedMode loginInitiatedEvent(Device device) {
            calls.add("loginInitiated");
            return mode;
        }

        public String selfPacedTokenEvent(Device device, String token) {
            offeredToken = token;
            return this.token;
        }

        public boolean isValidParticipant(Device device, Participant participant) {
            return participant.getId().startsWith("STUDENT");
        }

        public boolean isValidVersion(Device device, String version) {
            return "2".equals(version);
        }

        public DisplayMessage getInitialMessage(Device device) {
            calls.add("initialMessage");
            return message("Welcome", "Quiz of the day!");
        }

        public QuestionList getQuestionList(Device device) {
            calls.add("questionList");
            return questionList;
        }

        public DisplayMessage getFinalMessage(Device device) {
            calls.add("finalMessage");
            return message("Thank you", "Bye");
        }

        public void waitingToStartEvent(Device device) {
            calls.add("waitingToStart");
        }

        public void loginCancelledEvent(Device device) {
            calls.add("loginCancelled");
        }

        public void startingQuestionsEvent(Device device) {
            calls.add("startingQuestions");
        }

        public void finalSendEvent(Device device, List<Response> responses) {
            finalResponses = responses;
        }

        private static DisplayMessage message(String top, String bottom) {
            DisplayMessage message = new DisplayMessage();
            message.setTopMessage(top);
            message.setBottomMessage(bottom);
            return message;
        }
    }
}
