package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.presentation.PresentationListener;
import com.quatatec.responsecardsdk.receiver.Receiver;

import standin.ReceiverStandIn;

/**
 * Test helper: opens SDK receivers on a stand-in device the way the receiver manager does once
 * the licence is checked, and reaches the package-private receiver controls.
 */
public final class StandInReceivers {

    private StandInReceivers() {
    }

    /**
     * Builds the receiver class of the stand-in's model, which comes up with its id, firmware and
     * channel, and checks its licence format as the manager does.
     */
    public static Receiver open(ReceiverStandIn device) {
        HidReceiver receiver;
        // Models 2 and 3 get their own classes; any other model number is opened as HidReceiver04.
        switch (device.getModel()) {
        case 2:
            receiver = new HidReceiver02(device);
            break;
        case 3:
            receiver = new HidReceiver03(device);
            break;
        default:
            receiver = new HidReceiver04(device);
            break;
        }
        // A receiver with no valid licence format is closed before the throw, so its device is not
        // left open.
        if (!receiver.validateReceiverLicenseFormat()) {
            receiver.close();
            throw new IllegalStateException("receiver sent no valid licence format");
        }
        return receiver;
    }

    /** Closes the receiver: its workers stop, disable-all and lock are written, the device is closed. */
    public static void close(Receiver receiver) {
        ((HidReceiver) receiver).close();
    }

    public static void startPresentation(Receiver receiver, Question question) {
        ((HidReceiver) receiver).startPresentation(question);
    }

    public static void stopPresentation(Receiver receiver) {
        ((HidReceiver) receiver).stopPresentation();
    }

    /**
     * The listener is static on HidReceiver, so it applies to every open receiver and stays until
     * replaced.
     */
    public static void setPresentationListener(PresentationListener presentationListener) {
        HidReceiver.setPresentationListener(presentationListener);
    }
}
