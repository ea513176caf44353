package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;
import com.quatatec.responsecardsdk.receiver.Receiver;

/**
 * Socket-side copy of a Receiver, holding only plain fields so it can be sent as JSON.
 */
class ReceiverForSocket extends TurningJsonObject {
    
    private String id;
    private int channel;
    private String firmwareVersion;
    private String model;
    private boolean channelInUse;
    private boolean channelInUseSupported;

    protected ReceiverForSocket() {
        
    }
    
    /**
     * Copies the receiver's state at construction time; later changes to the Receiver are not seen
     * here.
     */
    protected ReceiverForSocket(Receiver selectedReceiver) {
        setChannel(selectedReceiver.getChannel());
        setId(selectedReceiver.getId());
        setFirmwareVersion(selectedReceiver.getFirmwareVersion());
        setModel(selectedReceiver.getModel());
        setChannelInUseSupported(selectedReceiver.isChannelInUseSupported());
        // In-use state is read only when the receiver supports it; otherwise channelInUse stays
        // false, so check channelInUseSupported before trusting it.
        if (selectedReceiver.isChannelInUseSupported()) {
            setChannelInUse(selectedReceiver.isCurrentChannelInUse());
        }
    }

    
    /**
     * Get the receiver's model
     * @return The receiver's model
     */
    public String getModel() {
        return model;
    }
    
    /**
     * Get the receiver's firmware version
     * @return The receiver's firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
        
    /**
     * Get the receiver's id
     * @return The receiver's id
     */
    public String getId() {
        return id;
    }
    
    /**
     * Get the receiver's selected channel
     * @return The receiver's selected channel
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Set the receiver's channel
     * @param channel The new receiver's channel
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Determines whether channel in is use 
     * @return True if channel is in use, false otherwise
     */
    public boolean isCurrentChannelInUse() {
       return channelInUse;
    }
    
    /**
     * Determines whether the channelInUse feature is supported
     * @return True supported, false otherwise
     */
    public boolean isChannelInUseSupported() {
        return channelInUseSupported;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setChannelInUse(boolean channelInUse) {
        this.channelInUse = channelInUse;
    }

    public void setChannelInUseSupported(boolean channelInUseSupported) {
        this.channelInUseSupported = channelInUseSupported;
    }
}
