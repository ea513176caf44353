package com.quatatec.responsecardsdk.internal.socket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of the socket servers: holds the request and response queues and runs a
 * RequestMessageProcessor on its own thread. Subclasses move requests from the client into
 * requestQueue and responses from responseQueue to the client.
 */
abstract class AbstractSocketServer {

    /**
     * True until shutdown; the processor and the subclass loops stop when it turns false.
     */
    volatile boolean continueListeningToClient = true;

    /** Requests as JSON strings, one Request each. */
    protected final BlockingQueue<String> requestQueue = new LinkedBlockingQueue<String>();

    /** Responses and events to send to the client. */
    protected final BlockingQueue<Message> responseQueue = new LinkedBlockingQueue<Message>();

    /** Serves the requests; it is also the listener for receivers, presentations and self-paced. */
    final RequestMessageProcessor processor =
            new RequestMessageProcessor(requestQueue, responseQueue, this);

    /**
     * Created together with the server, so there is exactly one processor thread per server.
     */
    private final Thread processorThread = new Thread(processor, "socket-request-processor");

    /**
     * Starts the processor thread.
     */
    protected void startProcessor() {
        // May be called only once, because a second Thread.start throws
        // IllegalThreadStateException.
        processorThread.start();
    }

    /**
     * Stops listening. Called by the processor on a SHUTDOWN request, after the receiver manager
     * is closed; a processor waiting for a request is interrupted.
     */
    void shutdown() {
        // Cleared first and volatile, so the processor loop sees the change at its next check.
        continueListeningToClient = false;
        // On a SHUTDOWN request this runs on the processor thread itself. That thread sees the
        // cleared flag on its next loop check, so it needs no interrupt.
        if (Thread.currentThread() != processorThread) {
            processorThread.interrupt();
        }
    }
}
