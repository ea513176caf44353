/*
 * Runs a SocketServer on its own thread at a free port and talks to it over a loopback socket:
 * each request is a serialized Request written as one line, and each answer is a Message line
 * whose type next checks before returning its body. Replies are compared as exact JSON strings. A
 * ReceiverStandIn opened through StandInReceivers and passed to processor.receiverAdded gives the
 * server a receiver to list, reconfigure and present on, and an executor runs the processor
 * callbacks that wait until the client answers.
 */
package com.quatatec.responsecardsdk.internal.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.internal.StandInReceivers;
import com.quatatec.responsecardsdk.question.MultipleChoiceType;
import com.quatatec.responsecardsdk.question.MultipleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.TrueFalse;
import com.quatatec.responsecardsdk.receiver.Receiver;
import com.quatatec.responsecardsdk.selfpaced.QuestionList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ReceiverStandIn;

/**
 * Drives a SocketServer on a free loopback port as a client would: one JSON Request per line out,
 * one JSON Message per line back.
 */
public class SocketServerTest {

    /**
     * Matches the id given to the ReceiverStandIn, so requests naming it find the receiver; FFFFFF
     * names none.
     */
    private static final String RECEIVER_ID = "1A2B3C";
    private static final String KEYPAD_ID = "A1B2C3";
    /**
     * Exact success body: fields in this order, with a null errorMessage.
     */
    private static final String SUCCESS = "{\"success\":true,\"errorMessage\":null}";

    private SocketServer server;
    private Thread serverThread;
    private Socket socket;
    private BufferedReader in;
    private Writer out;
    private ReceiverStandIn standIn;
    private Receiver receiver;
    /**
     * Runs processor calls that wait for a client reply, so the test thread stays free to read the
     * event and answer it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; getPort returns the one bound.
        server = new SocketServer(0);
        serverThread = new Thread(server::serve, "test-socket-server");
        serverThread.start();
        socket = new Socket("127.0.0.1", server.getPort());
        // A missing reply makes readLine throw after 10 s instead of hanging the test.
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    @After
    public void stopServer() throws Exception {
        // Interrupts any callback still waiting for an answer before the server goes down.
        executor.shutdownNow();
        // Only tests that called addStandInReceiver have a receiver to close.
        if (receiver != null) {
            StandInReceivers.close(receiver);
        }
        server.shutdown();
        serverThread.join(5000);
        socket.close();
    }

    @Test
    public void refusesLicenceAndEmptyRequest() throws IOException {
        send(RequestType.LICENSE, "{\"salt\":\"s\",\"name\":\"n\",\"checksum\":\"00ff\",\"featureSet\":3}");
        assertEquals(failure("INVALID_LICENSE_EXCEPTION"), next(ResponseType.LICENSE));

        send(RequestType.LICENSE, null);
        // A null message gets its own error, distinct from a refused licence.
        assertEquals(failure("EMPTY_REQUEST_MESSAGE"), next(ResponseType.LICENSE));
    }

    @Test
    public void malformedRequestLineIsDroppedAndMalformedPayloadIsReported() throws IOException {
        // A line that is no Request gets no reply at all: the next line read answers the next request.
        sendLine("this is not json");
        send(RequestType.CHANGE_RECEIVER_CHANNEL, "{not json either");
        // The bad payload inside a valid Request is answered with JSON_PARSING_EXCEPTION under the
        // request's own type.
        assertEquals(failure("JSON_PARSING_EXCEPTION"), next(ResponseType.CHANGE_RECEIVER_CHANNEL));
    }

    @Test
    public void listsReceiversAndChangesChannel() throws IOException {
        send(RequestType.GET_ALL_RECEIVERS, null);
        // With no receiver added, the list is an empty JSON array.
        assertEquals("[]", next(ResponseType.LIST_RECEIVERS));

        addStandInReceiver();
        send(RequestType.GET_ALL_RECEIVERS, null);
        String list = next(ResponseType.LIST_RECEIVERS);
        assertTrue(list, list.contains("\"id\":\"" + RECEIVER_ID + "\""));
        // 41 is the channel the ReceiverStandIn was built with.
        assertTrue(list, list.contains("\"channel\":41"));

        // Clearing earlier frames makes awaitWritten return the frame for this change.
        standIn.clearWritten();
        send(RequestType.CHANGE_RECEIVER_CHANNEL, "{\"id\":\"" + RECEIVER_ID + "\",\"channel\":42}");
        assertEquals(SUCCESS, next(ResponseType.CHANGE_RECEIVER_CHANNEL));
        byte[] frame = standIn.awaitWritten(0x63, 5000);
        assertNotNull("no channel frame written", frame);
        // The new channel is written as three zero-padded ASCII digits after 0x30 at byte 4.
        assertEquals(0x30, frame[4]);
        assertEquals("042", new String(frame, 5, 3, StandardCharsets.US_ASCII));

        send(RequestType.CHANGE_RECEIVER_CHANNEL, "{\"id\":\"FFFFFF\",\"channel\":43}");
        assertEquals(failure("NO_RECEIVERS_FOUND_EXCEPTION"), next(ResponseType.CHANGE_RECEIVER_CHANNEL));
    }

    @Test
    public void presentationAnswersAndForwardsKeypadResponse() throws Exception {
        send(RequestType.STOP_PRESENTATION, null);
        assertEquals(failure("PRESENTATION_NOT_STARTED"), next(ResponseType.STOP_PRESENTATION));

        addStandInReceiver();
        String question = "\"question\":{\"questionType\":\"MULTIPLE_CHOICE_SINGLE\","
                + "\"multipleChoiceType\":\"ALPHA\",\"responseCount\":4}";
        send(RequestType.START_PRESENTATION, "{\"receivers\":[{\"id\":\"FFFFFF\"}]," + question + "}");
        // An id that no receiver has is reported as not found.
        assertEquals(failure("NO_RECEIVERS_FOUND_EXCEPTION"), next(ResponseType.START_PRESENTATION));
        // The receiver carries no licence allowing presentations, so the real answer is a refusal.
        send(RequestType.START_PRESENTATION, "{\"receivers\":[{\"id\":\"" + RECEIVER_ID + "\"}]," + question + "}");
        assertEquals(failure("PRESENTATION_MODE_NOT_SUPPORTED_EXCEPTION"), next(ResponseType.START_PRESENTATION));

        // Started on the receiver directly, a keypad answer reaches the client as a RESPONSE.
        StandInReceivers.setPresentationListener(server.processor);
        StandInReceivers.startPresentation(receiver, new SingleResponseMultipleChoice(MultipleChoiceType.ALPHA, 4));
        // Same layout as a keypad single-response frame; key '2' under an ALPHA question maps to
        // B.
        byte[] answer = new byte[12];
        answer[0] = 12;
        answer[1] = 0x02;
        answer[2] = 0x6b;
        System.arraycopy(KEYPAD_ID.getBytes(StandardCharsets.US_ASCII), 0, answer, 4, 6);
        answer[10] = '2';
        answer[11] = 0x03;
        standIn.sendFrame(answer);
        Response response = new Response();
        // The RESPONSE body is a serialized Response, read back with deserialize.
        response.deserialize(next(ResponseType.RESPONSE));
        assertEquals(KEYPAD_ID, response.getDevice().getId());
        assertEquals("B", response.getResponse());

        send(RequestType.STOP_PRESENTATION, null);
        // After the direct start, the stop request now succeeds.
        assertEquals(SUCCESS, next(ResponseType.STOP_PRESENTATION));
    }

    @Test
    public void customIdChosenBeforeTheFirstStartIsAppliedAtStart() throws IOException {
        addStandInReceiver();
        send(RequestType.CUSTOM_ID, "{\"required\":true}");
        assertEquals(SUCCESS, next(ResponseType.CUSTOM_ID));
        // The stand-in is an RRRF-02, which has no custom ID, so the start is refused for that.
        send(RequestType.START_PRESENTATION, "{\"receivers\":[{\"id\":\"" + RECEIVER_ID + "\"}],"
                + "\"question\":{\"questionType\":\"TRUE_FALSE\"}}");
        assertEquals(failure("CUSTOM_ID_NOT_SUPPORTED_EXCEPTION"), next(ResponseType.START_PRESENTATION));
    }

    @Test
    public void selfPacedCallbacksAreAnsweredByTheClient() throws Exception {
        final Device device = new Device();
        device.setId(KEYPAD_ID);

        // isValidVersion waits until the client answers, so it runs on the executor.
        Future<Boolean> valid = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.processor.isValidVersion(device, "2.1");
            }
        });
        // The event sent to the client carries valid:false until the client answers.
        assertEquals("{\"deviceId\":\"" + KEYPAD_ID + "\",\"version\":\"2.1\",\"valid\":false}",
                next(ResponseType.VALID_VERSION_EVENT));
        send(RequestType.VALID_VERSION_EVENT, "{\"deviceId\":\"" + KEYPAD_ID + "\",\"valid\":true}");
        // The client's true answer is what the waiting call returns.
        assertTrue(valid.get(3, TimeUnit.SECONDS));

        Future<QuestionList> questionList = executor.submit(new Callable<QuestionList>() {
            @Override
            public QuestionList call() {
                return server.processor.getQuestionList(device);
            }
        });
        // The question list arrives as null for the client to fill in.
        assertEquals("{\"deviceId\":\"" + KEYPAD_ID + "\",\"questionList\":null}",
                next(ResponseType.GET_QUESTION_LIST_EVENT));
        send(RequestType.GET_QUESTION_LIST_EVENT, "{\"deviceId\":\"" + KEYPAD_ID + "\",\"questionList\":"
                + "{\"version\":\"7\",\"description\":\"Quiz\",\"questions\":[{\"questionType\":\"TRUE_FALSE\"},"
                + "{\"questionType\":\"MULTIPLE_CHOICE_MULTIPLE\",\"multipleChoiceType\":\"NUMERIC\","
                + "\"responseCount\":3,\"allowDuplicates\":true}]}}");
        QuestionList list = questionList.get(3, TimeUnit.SECONDS);
        // The version field of the JSON list becomes the QuestionList id.
        assertEquals("7", list.getId());
        assertEquals("Quiz", list.getDescription());
        assertEquals(2, list.getQuestions().size());
        // Each questionType maps to its class, and MULTIPLE_CHOICE_MULTIPLE keeps its
        // allowDuplicates and responseCount.
        assertTrue(list.getQuestions().get(0) instanceof TrueFalse);
        MultipleResponseMultipleChoice multiple = (MultipleResponseMultipleChoice) list.getQuestions().get(1);
        assertTrue(multiple.isAllowDuplicates());
        assertEquals(3, multiple.getResponseCount());
    }

    @Test
    public void shutdownStopsServerAndClosesPort() throws Exception {
        int port = server.getPort();
        send(RequestType.SHUTDOWN, null);
        // No reply to SHUTDOWN is read; the test checks only that serve returns within 5 s.
        serverThread.join(5000);
        assertFalse("server still running", serverThread.isAlive());
        // readLine returning null means the server closed this connection.
        assertNull("connection still open", in.readLine());
        try {
            // A ConnectException shows the listening socket is closed too.
            new Socket("127.0.0.1", port).close();
            fail("port " + port + " still accepts connections");
        } catch (ConnectException expected) {
            // port closed
        }
    }

    /**
     * Builds the exact failure body that replies are compared against, so errorMessage must match
     * character for character.
     */
    private static String failure(String errorMessage) {
        return "{\"success\":false,\"errorMessage\":\"" + errorMessage + "\"}";
    }

    /** Opens a stand-in receiver and hands it to the processor, as the manager does past the licence. */
    private void addStandInReceiver() throws IOException {
        // Model 2, so open builds a HidReceiver02; the last argument is the channel later listed
        // as 41.
        standIn = new ReceiverStandIn(2, RECEIVER_ID, "1.2", 41);
        receiver = StandInReceivers.open(standIn);
        server.processor.receiverAdded(receiver);
        // receiverAdded sends RECEIVER_ADDED_EVENT; reading it here keeps later next calls aligned
        // with the replies they expect.
        assertTrue(next(ResponseType.RECEIVER_ADDED_EVENT).contains(RECEIVER_ID));
    }

    private void send(RequestType type, String message) throws IOException {
        Request request = new Request();
        request.setType(type);
        request.setMessage(message);
        sendLine(request.serialize());
    }

    private void sendLine(String line) throws IOException {
        // Each Request goes out as one newline-ended line, flushed so the server reads it at once.
        out.write(line + "\n");
        out.flush();
    }

    /** Reads the next message, which must be of the given type, and returns its body. */
    private String next(ResponseType type) throws IOException {
        // Fails if the server closed the stream; a type mismatch fails with the whole line as the
        // message.
        String line = in.readLine();
        assertNotNull("connection closed", line);
        Message msg = new Message();
        msg.deserialize(line);
        assertEquals(line, type, msg.getType());
        return msg.getMessage();
    }
}
