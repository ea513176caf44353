package com.quatatec.responsecardsdk.receiver;

import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.internal.AbstractReceiverManager;

/**
 * Finds the receivers attached to this computer. There is one instance at a time, created with a
 * valid license.
 *
 */
public final class ReceiverManager extends AbstractReceiverManager {

    /**
     * Guarded by the class lock, because getInstance and closeInstance are both static
     * synchronized.
     */
    private static ReceiverManager instance;

    private ReceiverManager(License license) {
        super(license);
    }

    /**
     * Get the receiver manager, creating it on the first call. Once created, the same instance is
     * returned whatever license is given, until closeInstance is called.
     * @param license The license used to create the manager
     * @return The receiver manager
     * @throws com.quatatec.responsecardsdk.InvalidLicenseException if the license is not valid
     */
    public static synchronized ReceiverManager getInstance(License license) {
        // The license is used only when no instance exists. If the constructor throws, instance
        // stays null and the next call tries again.
        if (instance == null) {
            instance = new ReceiverManager(license);
        }
        return instance;
    }

    /**
     * Closes the receiver manager and all its receivers. Does nothing if there is no instance.
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            // Cleared after close, so the next getInstance builds a new manager with the license
            // it is given. If close throws, the old instance stays set.
            instance = null;
        }
    }

    /**
     * Determines whether a channel is in use, using the first receiver able to check channels.
     * @param channel The channel to check
     * @return True if the channel is in use, false otherwise
     * @throws ChannelCheckNotSupportedException if no receiver can check channels
     */
    @Override
    public boolean isChannelInUse(int channel) {
        return super.isChannelInUse(channel);
    }

    /**
     * Determines whether any attached receiver can check if a channel is in use
     * @return True supported, false otherwise
     */
    @Override
    public boolean isChannelInUseSupported() {
        return super.isChannelInUseSupported();
    }
}
