package com.quatatec.responsecardsdk.internal;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes queued messages to the device in queue order.
 */
class WriteMessageRunnable implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(WriteMessageRunnable.class);

    private final WriteQueue writeQueue;

    private final HidReceiver hidReceiver;

    WriteMessageRunnable(WriteQueue writeQueue, HidReceiver hidReceiver) {
        this.writeQueue = writeQueue;
        this.hidReceiver = hidReceiver;
    }

    /**
     * Runs until interrupted, then counts down the read/write latch. Messages still queued then
     * are not written.
     */
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Blocks until the next message arrives. An interrupt while waiting ends the loop
                // through InterruptedException.
                WriteMessage writeMessage = writeQueue.take();
                try {
                    hidReceiver.writeHidMessage(writeMessage.getMessage());
                } catch (IOException e) {
                    // A failed write is logged and that message is dropped. The loop then goes on
                    // with the next message.
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Message writer interrupted");
        } finally {
            // In finally, so the latch is counted down however the loop ends, including on an
            // unchecked exception.
            hidReceiver.decrementReadWriteLatch();
        }
    }
}
