package com.quatatec.responsecardsdk;

/**
 * A participant identified by the participant id entered on a device.
 *
 */
public class Participant {

    /**
     * When this is nested in a serialized Response, the field is written directly, as getters are
     * hidden.
     */
    private String id;

    /**
     * Get the participant id
     * @return The participant id
     */
    public String getId() {
        return id;
    }

    /**
     * Set the participant id
     * @param id The participant id
     */
    public void setId(String id) {
        this.id = id;
    }
}
