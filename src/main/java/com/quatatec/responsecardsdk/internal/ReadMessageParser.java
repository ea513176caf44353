package com.quatatec.responsecardsdk.internal;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the parsers: takes messages from the read queue and hands their frames to
 * parseMessages. Several parsers share one queue.
 */
abstract class ReadMessageParser implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadMessageParser.class);

    protected final HidReceiver hidReceiver;

    protected final BlockingQueue<ReadMessage> readQueue;

    ReadMessageParser(HidReceiver hidReceiver, BlockingQueue<ReadMessage> readQueue) {
        this.hidReceiver = hidReceiver;
        this.readQueue = readQueue;
    }

    /**
     * Parses the frames of one received message.
     *
     * @param messages one frame, or all parts of a multi-part message
     */
    protected abstract void parseMessages(List<byte[]> messages);

    /**
     * Runs until interrupted, then counts down the parser latch. A message that fails to parse is
     * logged and skipped.
     */
    public void run() {
        try {
            // Checked before each take, so an interrupt flag set while parsing also ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                // take blocks until a message arrives. An interrupt while waiting ends the loop
                // through InterruptedException.
                ReadMessage readMessage = readQueue.take();
                try {
                    parseMessages(readMessage.getMessages());
                } catch (RuntimeException e) {
                    LOGGER.error("Unable to parse message", e);
                }
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Message parser interrupted");
        } finally {
            // Counted down on every exit, even on an Error, so whoever waits on the latch is
            // released.
            hidReceiver.decrementReadMessageParserLatch();
        }
    }
}
