package com.quatatec.responsecardsdk;

import com.quatatec.json.library.model.TurningJsonObject;

/**
 * A response sent from a device, with the participant who sent it when known.
 *
 */
public class Response extends TurningJsonObject {

    /**
     * The participant is null when the device has no known participant.
     */
    private Device device;
    /**
     * Device and Participant are written as nested JSON objects from their fields. Neither
     * declares a constructor, so Jackson reads them through the default one.
     */
    private Participant participant;
    /**
     * The field name is the JSON property name, so renaming it changes the JSON format.
     */
    private String response;

    /**
     * Get the device that sent the response
     * @return The device
     */
    public Device getDevice() {
        return device;
    }

    /**
     * Set the device that sent the response
     * @param device The device
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Get the participant that sent the response
     * @return The participant, or null if not known
     */
    public Participant getParticipant() {
        return participant;
    }

    /**
     * Set the participant that sent the response
     * @param participant The participant
     */
    public void setParticipant(Participant participant) {
        this.participant = participant;
    }

    /**
     * Get the response value
     * @return The response value
     */
    public String getResponse() {
        return response;
    }

    /**
     * Set the response value
     * @param response The response value
     */
    public void setResponse(String response) {
        this.response = response;
    }
}
