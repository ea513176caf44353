package com.quatatec.responsecardsdk.internal;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads input reports from the device into the raw queue. Each read holds the device only for a
 * short timeout, so queued writes get their turn between reads.
 */
class ReadRawMessages implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadRawMessages.class);

    private static final int REPORT_SIZE = 64;

    private static final int READ_TIMEOUT_MILLIS = 10;

    private final BlockingQueue<byte[]> rawQueue;

    private final HidReceiver hidReceiver;

    ReadRawMessages(BlockingQueue<byte[]> rawQueue, HidReceiver hidReceiver) {
        this.rawQueue = rawQueue;
        this.hidReceiver = hidReceiver;
    }

    /**
     * Runs until interrupted, then counts down the read/write latch.
     */
    public void run() {
        try {
            // The interrupt flag is checked before each read. An interrupt during the error sleep
            // leaves the loop through InterruptedException.
            while (!Thread.currentThread().isInterrupted()) {
                byte[] report = new byte[REPORT_SIZE];
                try {
                    int size = hidReceiver.readHidMessage(report, READ_TIMEOUT_MILLIS);
                    if (size > 0) {
                        // The report is trimmed to the bytes read, so a 29-byte read queues 29
                        // bytes. offer does not block: a full queue drops the report.
                        rawQueue.offer(Arrays.copyOf(report, size));
                    }
                } catch (IOException e) {
                    // A failing device is not polled in a tight loop.
                    LOGGER.debug(e.getMessage(), e);
                    Thread.sleep(READ_TIMEOUT_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Raw message reader interrupted");
        } finally {
            // The latch is counted down on every exit, including runtime exceptions, so whatever
            // waits on it is released.
            hidReceiver.decrementReadWriteLatch();
        }
    }
}
