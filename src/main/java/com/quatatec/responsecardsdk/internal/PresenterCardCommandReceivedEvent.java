/*
 * Turns the key byte of the first frame into a presenter card command during parse. send then
 * hands that command, with the device, to the presentation listener when a listener is registered.
 */
package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.presentation.PresentationListener;

/**
 * A presenter card key was pressed; the key is at byte 10. Unknown keys are not sent.
 */
class PresenterCardCommandReceivedEvent extends ListenerEvent {

    private PresenterCardCommand presenterCardCommand;

    @Override
    public void parse(byte[]... messages) {
        // The base class parses its shared fields first.
        super.parse(messages);
        presenterCardCommand = PresenterCardCommand.fromKey(messages[0][INDEX_SINGLE_RESPONSE]);
    }

    @Override
    public void send() {
        PresentationListener presentationListener = HidReceiver.getPresentationListener();
        if (presentationListener != null && presenterCardCommand != null) {
            presentationListener.presenterCardCommandReceivedEvent(device, presenterCardCommand);
        }
    }

    @Override
    public byte[] getWriteMessage() {
        // Null means no reply frame is due for this event.
        return null;
    }
}
