package com.quatatec.responsecardsdk.receiver;

/**
 * Receives notice of receivers being attached to or removed from this computer.
 *
 */
public interface ReceiverListener {

    /**
     * Called when a receiver is attached.
     * @param receiver The receiver added
     */
    void receiverAdded(Receiver receiver);

    /**
     * Called when a receiver is removed.
     * @param receiver The receiver removed
     */
    void receiverRemoved(Receiver receiver);
}
