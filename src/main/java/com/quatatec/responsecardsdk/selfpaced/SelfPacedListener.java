package com.quatatec.responsecardsdk.selfpaced;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.Response;

import java.util.List;

/**
 * Receives the self-paced events of the keypads. The methods returning a value answer a keypad
 * request; they are called one at a time, on the receiver's event thread.
 *
 */
public interface SelfPacedListener {

    /**
     * A keypad starts a login.
     * @param device The keypad
     * @return The mode of the login; null counts as {@link SelfPacedMode#NEW}
     */
    SelfPacedMode loginInitiatedEvent(Device device);

    /**
     * Called after {@link #loginInitiatedEvent(Device)} with the token of the session: a new token
     * for a new session, the keypad's last token for a resumed one.
     * @param device The keypad
     * @param token The token of the session
     * @return The token the keypad keeps; null keeps the given token
     */
    String selfPacedTokenEvent(Device device, String token);

    /**
     * A keypad asks whether the user id typed by the participant is valid.
     * @param device The keypad
     * @param participant The participant with the typed user id
     * @return true if the participant may go on
     */
    boolean isValidParticipant(Device device, Participant participant);

    /**
     * A keypad asks whether the version typed by the participant is valid.
     * @param device The keypad
     * @param version The typed version
     * @return true if the participant may go on
     */
    boolean isValidVersion(Device device, String version);

    /**
     * A keypad asks for the message shown before the questions (only when the setting displays it).
     * @param device The keypad
     * @return The message; null shows nothing
     */
    DisplayMessage getInitialMessage(Device device);

    /**
     * A keypad asks for its questions. Asked once per login; the list is kept for the keypad's
     * later requests and answers.
     * @param device The keypad
     * @return The questions; null gives the keypad no questions
     */
    QuestionList getQuestionList(Device device);

    /**
     * A keypad asks for the message shown after its answers are sent (only when the setting
     * displays it).
     * @param device The keypad
     * @return The message; null shows nothing
     */
    DisplayMessage getFinalMessage(Device device);

    /**
     * A keypad has logged in and waits for the questions to start.
     * @param device The keypad
     */
    void waitingToStartEvent(Device device);

    /**
     * The participant cancelled the login on a keypad.
     * @param device The keypad
     */
    void loginCancelledEvent(Device device);

    /**
     * A keypad starts on the questions.
     * @param device The keypad
     */
    void startingQuestionsEvent(Device device);

    /**
     * A keypad has sent all its answers, and they passed the checksum.
     * @param device The keypad
     * @param responses One response per question, in question order (question n at index n - 1);
     *        the response value is null for an unanswered question
     */
    void finalSendEvent(Device device, List<Response> responses);
}
