package com.quatatec.responsecardsdk.receiver;

/**
 * A receiver attached to this computer, collecting the responses of the devices on its channel.
 *
 */
public interface Receiver {

    /**
     * Get the receiver's id
     * @return The receiver's id
     */
    String getId();

    /**
     * Get the receiver's model
     * @return The receiver's model
     */
    String getModel();

    /**
     * Get the receiver's firmware version
     * @return The receiver's firmware version
     */
    String getFirmwareVersion();

    /**
     * Get the receiver's selected channel
     * @return The receiver's selected channel
     */
    int getChannel();

    /**
     * Set the receiver's channel
     * @param channel The new receiver's channel, from 1 to 82
     * @throws IllegalArgumentException if the channel is out of range
     */
    void setChannel(int channel);

    /**
     * Determines whether another receiver uses the current channel
     * @return True if the channel is in use, false otherwise
     * @throws ChannelCheckNotSupportedException if the receiver cannot check channels
     */
    boolean isCurrentChannelInUse();

    /**
     * Determines whether the receiver can check if a channel is in use
     * @return True supported, false otherwise
     */
    boolean isChannelInUseSupported();
}
