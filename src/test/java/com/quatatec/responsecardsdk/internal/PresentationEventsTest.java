/*
 * Drives a HidReceiver04 opened once for the class on a ReceiverStandIn: tests push keypad frames
 * in with device.sendFrame and read the events the SDK hands to a RecordingListener, or the frames
 * it writes back through device.written and awaitWritten. Receiver and device are static and
 * shared, while a fresh listener is installed before each test and presentation and listener are
 * cleared after it, so one test's question or callbacks cannot reach the next. The frame helpers
 * build each keypad frame by hand: length, 0x02, command, id at bytes 4 to 9, fields, ETX last.
 */
package com.quatatec.responsecardsdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.presentation.PresentationListener;
import com.quatatec.responsecardsdk.question.Essay;
import com.quatatec.responsecardsdk.question.MultipleChoiceType;
import com.quatatec.responsecardsdk.question.MultipleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.Numeric;
import com.quatatec.responsecardsdk.question.ShortAnswer;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.TrueFalse;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ReceiverStandIn;

/**
 * Keypad messages sent by the stand-in receiver reach the presentation listener, and the replies
 * the SDK builds reach the device.
 */
public class PresentationEventsTest {

    /**
     * Upper bound for anything a test expects to happen; QUIET_MILLIS is the shorter window in
     * which nothing may arrive.
     */
    private static final long WAIT_MILLIS = 3000;
    private static final long QUIET_MILLIS = 300;
    /**
     * Six ASCII characters, copied into bytes 4 to 9 of every keypad frame.
     */
    private static final String KEYPAD = "1A2B3C";
    private static final byte ETX = 0x03;

    private static ReceiverStandIn device;
    private static Receiver receiver;

    /**
     * An instance field, so JUnit gives each test empty queues.
     */
    private final RecordingListener listener = new RecordingListener();

    @BeforeClass
    public static void openReceiver() {
        device = new ReceiverStandIn(4, "c0ffee01", "0.5.0", 21);
        receiver = StandInReceivers.open(device);
    }

    @AfterClass
    public static void closeReceiver() {
        StandInReceivers.close(receiver);
    }

    @Before
    public void setListener() {
        StandInReceivers.setPresentationListener(listener);
    }

    @After
    public void stopPresentation() {
        // Runs even after a failed test, so no question stays active on the shared receiver for
        // the next test.
        StandInReceivers.stopPresentation(receiver);
        StandInReceivers.setPresentationListener(null);
    }

    @Test(timeout = 20000)
    public void singleResponseAndTrueFalseQuestionsEnableTheirModesAndMapTheKey() throws Exception {
        StandInReceivers.startPresentation(receiver, new SingleResponseMultipleChoice(MultipleChoiceType.ALPHA));
        // Each mode is polled for up to WAIT_MILLIS rather than checked once, so the test does not
        // depend on when the mode frame is written.
        awaitMode(0x6b, true);
        awaitMode(0x64, true);
        device.sendFrame(singleResponse(KEYPAD, '2'));
        Response response = listener.nextResponse();
        // With ALPHA choices key '2' maps to the second letter, B.
        assertEquals("B", response.getResponse());
        assertEquals(KEYPAD, response.getDevice().getId());

        StandInReceivers.stopPresentation(receiver);
        awaitMode(0x6b, false);
        awaitMode(0x64, false);

        StandInReceivers.startPresentation(receiver, new TrueFalse());
        awaitMode(0x6b, true);
        device.sendFrame(singleResponse(KEYPAD, '2'));
        // For TrueFalse the same key '2' maps to "False".
        assertEquals("False", listener.nextResponse().getResponse());
    }

    @Test(timeout = 20000)
    public void singleResponseWithParticipantIdCarriesTheParticipant() throws Exception {
        StandInReceivers.startPresentation(receiver, new SingleResponseMultipleChoice(MultipleChoiceType.NUMERIC));
        awaitMode(0x6b, true);
        // 29-byte frame for command 0x84: participant id in the 15-byte field at 12 to 26, key at
        // 27, ETX at 28.
        byte[] frame = keypadFrame(0x84, KEYPAD, 29);
        putText(frame, 12, "alice", 15);
        frame[27] = '3';
        device.sendFrame(frame);
        Response response = listener.nextResponse();
        assertEquals("3", response.getResponse());
        // The participant id comes back without the padding spaces putText added.
        assertEquals("alice", response.getParticipant().getId());
    }

    @Test(timeout = 20000)
    public void multipleResponseQuestionsJoinTheKeysUpToTheFirstSpace() throws Exception {
        StandInReceivers.startPresentation(receiver, new MultipleResponseMultipleChoice(MultipleChoiceType.NUMERIC, false, 5));
        awaitMode(0x8a, true);
        // textFrame pads "13" with spaces to 16 bytes; the keys are read up to the first space,
        // giving 1 and 3.
        device.sendFrame(textFrame(0x8a, KEYPAD, "13"));
        assertEquals("1,3", listener.nextResponse().getResponse());
        StandInReceivers.stopPresentation(receiver);

        StandInReceivers.startPresentation(receiver, new MultipleResponseMultipleChoice(MultipleChoiceType.ALPHA, false, 5));
        awaitMode(0x89, true);
        device.sendFrame(textFrame(0x89, KEYPAD, "245"));
        // ALPHA maps keys 2, 4 and 5 to B, D and E, joined by commas.
        assertEquals("B,D,E", listener.nextResponse().getResponse());
    }

    @Test(timeout = 20000)
    public void multipleResponseWithNoQuestionIsDropped() {
        StandInReceivers.startPresentation(receiver, null);
        // Builds a parser directly so its return value can be checked; with no question active it
        // must return null for the 0x8a and 0x6d frames alike.
        ReadMessageParser02 parser = new ReadMessageParser02((HidReceiver) receiver, null);
        assertNull(parser.getPresentationMultiResponse(textFrame(0x8a, KEYPAD, "13")));
        assertNull(parser.getPresentationMultiResponse(textFrame(0x6d, KEYPAD, "13")));
    }

    @Test(timeout = 20000)
    public void numericAndShortAnswerTextIsTrimmed() throws Exception {
        StandInReceivers.startPresentation(receiver, new Numeric());
        awaitMode(0x78, true);
        // The 16-byte text field holds "3.14" plus 12 padding spaces, which must be trimmed from
        // the response.
        device.sendFrame(textFrame(0x78, KEYPAD, "3.14"));
        assertEquals("3.14", listener.nextResponse().getResponse());
        StandInReceivers.stopPresentation(receiver);

        StandInReceivers.startPresentation(receiver, new ShortAnswer());
        awaitMode(0x94, true);
        device.sendFrame(textFrame(0x94, KEYPAD, "PARIS"));
        assertEquals("PARIS", listener.nextResponse().getResponse());
    }

    @Test(timeout = 20000)
    public void essayPartsAreJoinedUpToTheLengthOfTheStartPart() throws Exception {
        StandInReceivers.startPresentation(receiver, new Essay());
        awaitMode(0x86, true);
        // 20 characters, so sendMultiPart sends a start part carrying "0020", a 16-character part,
        // a 4-character part padded to 16, and an end part.
        String text = "The quick brown fox!";
        sendMultiPart(0x86, KEYPAD, text);
        Response response = listener.nextResponse();
        // The padding of the last part is cut because the joined text is limited to the 20
        // characters announced in the start part.
        assertEquals(text, response.getResponse());
        assertEquals(KEYPAD, response.getDevice().getId());
    }

    @Test(timeout = 20000)
    public void participantMessagesReachTheListenerOnlyWhileEnabled() throws Exception {
        HidReceiver hidReceiver = (HidReceiver) receiver;
        hidReceiver.enableParticipantMessages();
        try {
            // Enabling participant messages must turn on both modes 0x80 and 0x71.
            awaitMode(0x80, true);
            awaitMode(0x71, true);

            // 0x71 carries a message in one frame; 0x80 below carries it in numbered parts.
            device.sendFrame(textFrame(0x71, KEYPAD, "HI THERE"));
            assertEquals("HI THERE", listener.nextMessage());

            String longText = "Could you repeat slide four please";
            // 34 characters, sent as parts of 16, 16 and 2 characters.
            sendMultiPart(0x80, KEYPAD, longText);
            assertEquals(longText, listener.nextMessage());

            // A single-response frame with key '?' is reported as a participant message, not as a
            // response.
            device.sendFrame(singleResponse(KEYPAD, '?'));
            assertEquals("?", listener.nextMessage());
            // One device is queued per message, three by now; the head belongs to the first
            // message, and all three came from KEYPAD.
            assertEquals(KEYPAD, listener.messageDevices.poll().getId());
        } finally {
            hidReceiver.disableParticipantMessages();
        }
        // Only 0x80 is awaited; the 0x71 frame that follows must still produce no message within
        // QUIET_MILLIS.
        awaitMode(0x80, false);
        device.sendFrame(textFrame(0x71, KEYPAD, "IGNORED"));
        assertNull(listener.messages.poll(QUIET_MILLIS, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 20000)
    public void presenterCardKeysBecomeCommandsWhileEnabled() throws Exception {
        HidReceiver hidReceiver = (HidReceiver) receiver;
        hidReceiver.enablePresenterCard();
        try {
            awaitMode(0x70, true);
            device.sendFrame(presenterCard(KEYPAD, '3'));
            // Key '3' on a presenter card frame maps to START_POLL.
            assertEquals(PresenterCardCommand.START_POLL, listener.commands.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS));
            // A key with no command is not reported.
            device.sendFrame(presenterCard(KEYPAD, '9'));
            assertNull(listener.commands.poll(QUIET_MILLIS, TimeUnit.MILLISECONDS));
        } finally {
            hidReceiver.disablePresenterCard();
        }
        awaitMode(0x70, false);
        device.sendFrame(presenterCard(KEYPAD, '1'));
        assertNull(listener.commands.poll(QUIET_MILLIS, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 20000)
    public void participantLoginsAreAnsweredValidOrInvalidWithTheSession() throws Exception {
        HidReceiver hidReceiver = (HidReceiver) receiver;
        // Frames written before this index came earlier, so awaitModeFrame looks only at frames
        // written after the enable call.
        int before = device.written().size();
        hidReceiver.enablePresentationLogin();
        try {
            // The enable frame must carry 0x01 in byte 5 and, in bytes 6 and 7, the same session
            // id that getSessionId returns.
            byte[] enable = awaitModeFrame(before, 0x40);
            assertEquals(0x01, enable[5]);
            byte[] session = Arrays.copyOfRange(enable, 6, 8);
            assertArrayEquals(session, hidReceiver.getSessionId());

            // Clearing the written list makes awaitWritten return this login's 0x54 reply rather
            // than an older one.
            device.clearWritten();
            device.sendFrame(loginFrame(KEYPAD, "alice"));
            // The listener accepts alice, so the reply carries 0x02; the 0x01 case below is the
            // refused login.
            assertLoginReply(device.awaitWritten(0x54, WAIT_MILLIS), 0x02, session);
            assertEquals("alice", listener.logins.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS).getId());

            device.clearWritten();
            device.sendFrame(loginFrame("9Z9Z9Z", "mallory"));
            byte[] refused = device.awaitWritten(0x54, WAIT_MILLIS);
            assertLoginReply(refused, 0x01, session);
            // The refused reply names the keypad that tried, in bytes 4 to 9.
            assertEquals("9Z9Z9Z", new String(refused, 4, 6));
        } finally {
            hidReceiver.disablePresentationLogin();
        }
        assertNull(hidReceiver.getSessionId());
        awaitMode(0x40, false);
    }

    @Test(timeout = 20000)
    public void customIdIsAnsweredAndAppliedToLaterResponses() throws Exception {
        HidReceiver hidReceiver = (HidReceiver) receiver;
        int before = device.written().size();
        hidReceiver.enableRequestCustomId();
        try {
            byte[] enable = awaitModeFrame(before, 0x41);
            assertEquals(0x01, enable[5]);
            byte[] session = Arrays.copyOfRange(enable, 6, 8);

            device.clearWritten();
            // Custom id request: a 29-byte 0x61 frame with the raw byte 7, not the character '7',
            // at byte 27.
            byte[] request = keypadFrame(0x61, KEYPAD, 29);
            request[27] = 7;
            device.sendFrame(request);
            byte[] reply = device.awaitWritten(0x54, WAIT_MILLIS);
            assertNotNull(reply);
            // The reply echoes 0x61 at byte 10 and puts the session at 11 and 12, one byte earlier
            // than a login reply, which has its flag at 11.
            assertEquals(38, reply.length);
            assertEquals(KEYPAD, new String(reply, 4, 6));
            assertEquals(0x61, reply[10]);
            assertArrayEquals(session, Arrays.copyOfRange(reply, 11, 13));
            assertEquals(ETX, reply[37]);

            StandInReceivers.startPresentation(receiver, new SingleResponseMultipleChoice(MultipleChoiceType.NUMERIC));
            awaitMode(0x6b, true);
            device.sendFrame(singleResponse(KEYPAD, '1'));
            Device responseDevice = listener.nextResponse().getDevice();
            assertEquals(KEYPAD, responseDevice.getId());
            // The raw byte 7 sent earlier shows up as the text "7" on a later response from the
            // same keypad.
            assertEquals("7", responseDevice.getCustomId());
        } finally {
            hidReceiver.disableRequestCustomId();
            // Clears the static alias map so the custom id given to KEYPAD does not reach the next
            // test's responses.
            ListenerEvent.QT_ALIAS_MAP.clear();
        }
    }

    /**
     * Shared by both login cases, which differ only in the flag at byte 11.
     */
    private static void assertLoginReply(byte[] reply, int valid, byte[] session) {
        assertNotNull(reply);
        assertEquals(38, reply.length);
        assertEquals(0x24, reply[1]);
        assertEquals(0x60, reply[10]);
        assertEquals(valid, reply[11]);
        assertArrayEquals(session, Arrays.copyOfRange(reply, 12, 14));
        assertEquals(ETX, reply[37]);
    }

    private static void awaitMode(int mode, boolean enabled) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // Polls every 5 ms; when the deadline passes without the expected state, the final assert
        // fails naming the mode in hex.
        while (device.isModeEnabled(mode) != enabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertEquals("mode 0x" + Integer.toHexString(mode), enabled, device.isModeEnabled(mode));
    }

    /** First mode frame {0, N, STX, 0x70, mode, ...} written from the given index on. */
    private static byte[] awaitModeFrame(int from, int mode) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        do {
            List<byte[]> written = device.written();
            // Only frames from index from onward are searched; byte 2 is STX in written frames
            // because they begin with an extra 0 byte.
            for (byte[] frame : written.subList(from, written.size())) {
                if (frame[2] == 0x02 && frame[3] == 0x70 && frame[4] == (byte) mode) {
                    return frame;
                }
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("mode 0x" + Integer.toHexString(mode) + " not written");
    }

    /** {L, 0x02, command, 0, keypad id (6), ..., ETX}. */
    private static byte[] keypadFrame(int command, String keypad, int length) {
        // Byte 3 and every byte between the id and ETX stay 0 unless the caller fills them; keypad
        // must give at least 6 bytes.
        byte[] frame = new byte[length];
        frame[0] = (byte) length;
        frame[1] = 0x02;
        frame[2] = (byte) command;
        System.arraycopy(keypad.getBytes(), 0, frame, 4, 6);
        frame[length - 1] = ETX;
        return frame;
    }

    private static byte[] singleResponse(String keypad, char key) {
        byte[] frame = keypadFrame(0x6b, keypad, 12);
        frame[10] = (byte) key;
        return frame;
    }

    private static byte[] presenterCard(String keypad, char key) {
        byte[] frame = keypadFrame(0x70, keypad, 12);
        frame[10] = (byte) key;
        return frame;
    }

    private static byte[] textFrame(int command, String keypad, String text) {
        byte[] frame = keypadFrame(command, keypad, 29);
        putText(frame, 12, text, 16);
        return frame;
    }

    private static byte[] loginFrame(String keypad, String participant) {
        byte[] frame = keypadFrame(0x60, keypad, 29);
        // Login frames use a 15-byte participant field, which leaves byte 27 zero.
        putText(frame, 12, participant, 15);
        return frame;
    }

    /** Writes the text at the offset, space padded to the width. */
    private static void putText(byte[] frame, int offset, String text, int width) {
        // Padding first means the field ends in spaces after ASCII text shorter than width.
        Arrays.fill(frame, offset, offset + width, (byte) ' ');
        System.arraycopy(text.getBytes(), 0, frame, offset, text.length());
    }

    /** Start part with the length, 16-character text parts numbered from 1, final part. */
    private static void sendMultiPart(int command, String keypad, String text) {
        byte[] start = keypadFrame(command, keypad, 29);
        // The start part carries the total length as four zero-padded digits at bytes 12 to 15,
        // with part number 0 left in bytes 10 and 11.
        System.arraycopy(String.format("%04d", text.length()).getBytes(), 0, start, 12, 4);
        device.sendFrame(start);
        int part = 1;
        for (int from = 0; from < text.length(); from += 16, part++) {
            byte[] frame = textFrame(command, keypad, text.substring(from, Math.min(text.length(), from + 16)));
            // Part numbers are big-endian in bytes 10 and 11, counting from 1.
            frame[10] = (byte) (part >> 8);
            frame[11] = (byte) part;
            device.sendFrame(frame);
        }
        byte[] end = keypadFrame(command, keypad, 29);
        // 0xFFFF in bytes 10 and 11 marks the end part.
        end[10] = (byte) 0xFF;
        end[11] = (byte) 0xFF;
        device.sendFrame(end);
    }

    private static final class RecordingListener implements PresentationListener {

        /**
         * Each callback offers its event to a queue; tests poll with WAIT_MILLIS when an event is
         * expected and QUIET_MILLIS when none may come.
         */
        private final BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
        private final BlockingQueue<Device> messageDevices = new LinkedBlockingQueue<Device>();
        private final BlockingQueue<PresenterCardCommand> commands = new LinkedBlockingQueue<PresenterCardCommand>();
        private final BlockingQueue<Participant> logins = new LinkedBlockingQueue<Participant>();

        public void responseReceivedEvent(Response response) {
            responses.offer(response);
        }

        /** Only the participant "alice" may log in. */
        public boolean isValidParticipantLogin(Device device, Participant participant) {
            // Every attempt is recorded, refused ones included.
            logins.offer(participant);
            return "alice".equals(participant.getId());
        }

        public void participantMessageReceivedEvent(Device device, String message) {
            messageDevices.offer(device);
            messages.offer(message);
        }

        public void presenterCardCommandReceivedEvent(Device device, PresenterCardCommand command) {
            commands.offer(command);
        }

        Response nextResponse() throws InterruptedException {
            // Fails the test rather than returning null when nothing comes within WAIT_MILLIS.
            Response response = responses.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
            assertNotNull("no response", response);
            return response;
        }

        String nextMessage() throws InterruptedException {
            String message = messages.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
            assertNotNull("no participant message", message);
            return message;
        }
    }
}
