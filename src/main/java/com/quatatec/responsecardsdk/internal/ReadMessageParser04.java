package com.quatatec.responsecardsdk.internal;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsing for version 4 communication messages 
 */
class ReadMessageParser04 extends ReadMessageParser03 {


  /**
   * This logger is created under the ReadMessageParser02 name, so its output appears under that
   * category.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ReadMessageParser02.class);  

  /**
   * Initialize parser with readQueue of messages received from device 
   * @param readQueue - queue of received messages
   */
  ReadMessageParser04(HidReceiver hidReceiver, BlockingQueue<ReadMessage> readQueue) {
    // All parsing behaviour is inherited from ReadMessageParser03.
    super(hidReceiver, readQueue);
  }

}
