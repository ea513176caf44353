package com.quatatec.responsecardsdk.internal;

import com.codeminders.hidapi.HIDDevice;

/**
 * Receiver model RRRF-04. It talks like the 03 model and has its own parser.
 */
class HidReceiver04 extends HidReceiver03 {

    private static final String MODEL = "RRRF-04";

    HidReceiver04(HIDDevice hidDevice) {
        super(hidDevice);
    }

    @Override
    public String getModel() {
        return MODEL;
    }

    @Override
    protected ReadMessageParser getReadMessageParser() {
        // Only the parser differs; outgoing messages, the seed and the license check all come from
        // HidReceiver03.
        return new ReadMessageParser04(this, readQueue);
    }
}
