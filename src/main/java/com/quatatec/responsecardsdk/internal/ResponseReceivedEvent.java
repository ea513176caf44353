package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.presentation.PresentationListener;

/**
 * A keypad answered the current question. The parser builds the response, so parse() is not
 * used for this event.
 */
class ResponseReceivedEvent extends ListenerEvent {

    private Response response;

    void setResponse(Response response) {
        this.response = response;
    }

    /**
     * Applies the custom id stored for the device, if any, then hands the response to the
     * presentation listener.
     */
    @Override
    public void send() {
        PresentationListener presentationListener = HidReceiver.getPresentationListener();
        // Without a listener or a response, the event is dropped silently.
        if (presentationListener == null || response == null) {
            return;
        }
        Device responseDevice = response.getDevice();
        if (responseDevice != null && responseDevice.getId() != null) {
            // A device with no QT_ALIAS_MAP entry keeps whatever custom id it already had.
            String customId = QT_ALIAS_MAP.get(responseDevice.getId());
            if (customId != null) {
                responseDevice.setCustomId(customId);
            }
        }
        presentationListener.responseReceivedEvent(response);
    }

    @Override
    public byte[] getWriteMessage() {
        // Null means this event builds no reply frame.
        return null;
    }
}
