package com.quatatec.responsecardsdk.internal;

/**
 * States of a HID receiver. The SHUTDOWN_* states and DISCONNECTED are shutdown markers: entering
 * them stops the matching worker pools (see HidReceiver.setReceiverState).
 */
enum ReceiverState {
    INITIALIZING,
    PRESENTATION_STARTED,
    PRESENTATION_STOPPED,
    SELF_PACED_LOGIN_STARTED,
    SELF_PACED_LOGIN_STOPPED,
    SELF_PACED_QUESTION_STARTED,
    SELF_PACED_QUESTION_STOPPED,
    /**
     * Entering either of these two states stops its worker pool.
     */
    SHUTDOWN_READ_MESSAGE_PARSER_THREADS,
    SHUTDOWN_RESPONSE_QUEUE_THREAD,
    /**
     * DISCONNECTED is also a shutdown marker, not only a connection state.
     */
    DISCONNECTED
}
