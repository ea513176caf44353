package com.quatatec.responsecardsdk.internal;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Blocking queue of messages to write to device
 */
class WriteQueue extends LinkedBlockingQueue<WriteMessage> {

  
  /**
   * Extends LinkedBlockingQueue offer, encapsulating byte array in WriteMessage.
   * @param message - byte message to write to device
   * @return if message successfully offered to queue
   */
  boolean offer(byte[] message) {
    // Wraps the raw bytes. Like LinkedBlockingQueue.offer, it returns false instead of blocking
    // when the queue is full.
    return super.offer(new WriteMessage(message));
  }
  
}
