package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link PresentationSetting}.
 *
 */
public class PresentationSettingBuilder extends PresentationSetting {

    /**
     * Set the receivers used by the presentation
     * @param receivers The receivers
     */
    public void setReceivers(List<Receiver> receivers) {
        // Keeps the caller's list itself; the copy is only made in build().
        this.receivers = receivers;
    }

    /**
     * Set the listener receiving the presentation events
     * @param presentationListener The presentation listener
     */
    public void setPresentationListener(PresentationListener presentationListener) {
        this.presentationListener = presentationListener;
    }

    /**
     * Builds the presentation setting. The setting holds its own copy of the receiver list, so
     * later changes to this builder or to the list do not change it.
     * @return The presentation setting
     * @throws PresentationSettingMissingException if no receiver or no listener is set
     */
    public PresentationSetting build() {
        // An empty receiver list is refused like a null one.
        if (receivers == null || receivers.isEmpty() || presentationListener == null) {
            throw new PresentationSettingMissingException();
        }
        // Only the list is copied. The Receiver objects in it and the listener are the same
        // objects the builder holds.
        return new PresentationSetting(new ArrayList<Receiver>(receivers), presentationListener);
    }
}
