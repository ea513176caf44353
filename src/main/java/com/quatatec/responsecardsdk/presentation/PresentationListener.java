package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;

/**
 * Receives the events of a presentation.
 *
 */
public interface PresentationListener {

    /**
     * Called for each response received.
     * @param response The response
     */
    void responseReceivedEvent(Response response);

    /**
     * Called when a participant logs in on a device while participant logins are required.
     * @param device The device logging in
     * @param participant The participant logging in
     * @return True to accept the login, false to refuse it
     */
    boolean isValidParticipantLogin(Device device, Participant participant);

    /**
     * Called for each participant message received.
     * @param device The device that sent the message
     * @param message The message
     */
    void participantMessageReceivedEvent(Device device, String message);

    /**
     * Called for each presenter's card command received.
     * @param device The presenter's card that sent the command
     * @param presenterCardCommand The command
     */
    void presenterCardCommandReceivedEvent(Device device, PresenterCardCommand presenterCardCommand);
}
