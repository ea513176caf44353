package com.quatatec.responsecardsdk.receiver;

/**
 * Thrown when a channel check is asked of receivers that cannot check channels.
 *
 */
public class ChannelCheckNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers that test isChannelInUseSupported first need not catch it.
     */
    public ChannelCheckNotSupportedException() {
        super("Channel check not supported by the receivers");
    }
}
