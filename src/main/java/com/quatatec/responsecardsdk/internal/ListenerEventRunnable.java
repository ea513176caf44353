package com.quatatec.responsecardsdk.internal;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends queued events to the listeners one at a time and queues any reply an event builds for the
 * device.
 */
class ListenerEventRunnable implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerEventRunnable.class);

    private final HidReceiver hidReceiver;

    private final BlockingQueue<ListenerEvent> responseQueue;

    ListenerEventRunnable(HidReceiver hidReceiver, BlockingQueue<ListenerEvent> responseQueue) {
        this.hidReceiver = hidReceiver;
        this.responseQueue = responseQueue;
    }

    /**
     * Runs until interrupted, then reports its end to the receiver, which releases close(). A
     * failing event is logged and does not stop the loop.
     */
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // take blocks until an event arrives, and an interrupt while waiting leaves the
                // loop through InterruptedException. An interrupt during sending leaves the flag
                // set, so the loop ends after the current event.
                ListenerEvent listenerEvent = responseQueue.take();
                try {
                    HidReceiver.sendListenerEvent(listenerEvent);
                    // The reply is fetched only after the listeners have been called.
                    byte[] writeMessage = listenerEvent.getWriteMessage();
                    if (writeMessage != null) {
                        hidReceiver.queueWriteMessage(writeMessage);
                    }
                } catch (RuntimeException e) {
                    LOGGER.error("Unable to send listener event", e);
                }
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Listener event thread interrupted");
        } finally {
            // Being in finally, close() is released on every exit path.
            hidReceiver.responseThreadTerminated();
        }
    }
}
