package com.quatatec.responsecardsdk;

/**
 * A response device (keypad) identified by its device id.
 *
 */
public class Device {

    /**
     * The customId stays null unless the device has been given a custom id.
     */
    private String id;
    /**
     * Inside a serialized Response, these fields are written and read directly, because the shared
     * mapper ignores getters and setters for every type.
     */
    private String customId;

    /**
     * Get the device id
     * @return The device id
     */
    public String getId() {
        return id;
    }

    /**
     * Set the device id
     * @param id The device id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the custom id of the device
     * @return The custom id, or null if none is known
     */
    public String getCustomId() {
        return customId;
    }

    /**
     * Set the custom id of the device
     * @param customId The custom id
     */
    public void setCustomId(String customId) {
        this.customId = customId;
    }
}
