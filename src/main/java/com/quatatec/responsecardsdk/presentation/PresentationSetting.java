package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

/**
 * The presentation settings: the receivers to use and the listener receiving the events. Built with
 * {@link PresentationSettingBuilder}.
 *
 */
public class PresentationSetting {

    /**
     * Protected so that PresentationSettingBuilder can set them; the getters return the stored
     * objects as they are.
     */
    protected List<Receiver> receivers;
    protected PresentationListener presentationListener;

    /**
     * Package-private, so code outside this package gets a setting through
     * PresentationSettingBuilder. A builder is itself a PresentationSetting, so one passed on
     * directly skips the checks in build().
     */
    PresentationSetting() {
    }

    PresentationSetting(List<Receiver> receivers, PresentationListener presentationListener) {
        this.receivers = receivers;
        this.presentationListener = presentationListener;
    }

    /**
     * Get the receivers used by the presentation
     * @return The receivers
     */
    public List<Receiver> getReceivers() {
        return receivers;
    }

    /**
     * Get the listener receiving the presentation events
     * @return The presentation listener
     */
    public PresentationListener getPresentationListener() {
        return presentationListener;
    }
}
