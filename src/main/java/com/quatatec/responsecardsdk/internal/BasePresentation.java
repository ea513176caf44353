/*
 * Drives presentation mode on every receiver in presentationSetting by casting each one to
 * HidReceiver and forwarding start, stop, login and custom-id switches to it. presentationSetting
 * and question must be set before start, stop or validateLicenseType run. Stopping clears the
 * static participant map in ListenerEvent, and disabling custom ids clears its static alias map,
 * so that state is shared by all parsed events. The presentation listener is also stored
 * statically on HidReceiver, not on this instance.
 */
package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.PresentationModeNotSupportedException;
import com.quatatec.responsecardsdk.presentation.PresentationListener;
import com.quatatec.responsecardsdk.presentation.PresentationSetting;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

/**
 * BasePresentation contains common logic for Presentation mode.
 */
public abstract class BasePresentation extends BasePolling {

    /**
     * Source of the receiver list for start, stop and validateLicenseType; if it is null, those
     * calls throw NullPointerException.
     */
    protected PresentationSetting presentationSetting;
    /**
     * Passed unchanged to each receiver's startPresentation.
     */
    protected Question question;
    /**
     * Mask for bit 0 of a license feature set; a license with this bit set allows presentation
     * mode.
     */
    private static final byte PRESENTATION_BIT = (byte) 1;

    /**
     * The Start method is used to start a presentation.
     */
    protected void start() {
        List<Receiver> receivers = presentationSetting.getReceivers();
        for(Receiver receiver : receivers) {
            // Each receiver must be an HidReceiver, here and in every loop below; any other
            // Receiver type makes the cast throw ClassCastException.
            HidReceiver hidReceiver = (HidReceiver)receiver;
            hidReceiver.startPresentation(question);
        }
    }

    /**
     * The Stop method is used to stop a presentation.
     */
    protected void stop(){
        List<Receiver> receivers = presentationSetting.getReceivers();
        for(Receiver receiver : receivers) {
            HidReceiver hidReceiver = (HidReceiver)receiver;
            hidReceiver.stopPresentation();
        }
        // PARTICIPANT_MAP is static, so clearing it drops participants gathered by every
        // ListenerEvent, and the next presentation starts empty.
        ListenerEvent.PARTICIPANT_MAP.clear();
    }

    /**
     * Enable requireParticipantLogins
     * @param receivers
     */
    protected void enableRequireParticipantLogins(List<Receiver> receivers) {
        for(Receiver receiver : receivers) {
            HidReceiver hidReceiver = (HidReceiver)receiver;
            hidReceiver.enablePresentationLogin();
        }
    }

    /**
     * Disable requireParticipantLogins
     * @param receivers
     */
    protected void disableRequireParticipantLogins(List<Receiver> receivers) {
        for(Receiver receiver : receivers) {
            HidReceiver hidReceiver = (HidReceiver)receiver;
            hidReceiver.disablePresentationLogin();
        }
    }

    /**
     * Enable requestCustomId
     * @param receivers
     */
    protected void enableRequestCustomId(List<Receiver> receivers) {
        for(Receiver receiver : receivers) {
            HidReceiver hidReceiver = (HidReceiver)receiver;
            hidReceiver.enableRequestCustomId();
        }
    }

    /**
     * Disable requestCustomId
     * @param receivers
     */
    protected void disableRequestCustomId(List<Receiver> receivers) {
        for(Receiver receiver : receivers) {
            HidReceiver hidReceiver = (HidReceiver)receiver;
            hidReceiver.disableRequestCustomId();
        }
        // Once QT_ALIAS_MAP is cleared, devices parsed later keep only their raw id and get no
        // custom id.
        ListenerEvent.QT_ALIAS_MAP.clear();
    }

    /**
     * Validate receiver license to support QT
     */
    protected void validateLicenseType() {
        boolean typeFound = false;
        List<Receiver> receivers = presentationSetting.getReceivers();
        // All licenses are checked through LicenseUtil first, so a bad license fails there before
        // the feature-bit search.
        validateLicense(receivers);
        for(Receiver receiver : receivers) {
            License license = ((HidReceiver)receiver).getLicense();
            // Receivers without a license are skipped; if every license is null or the list is
            // empty, typeFound stays false and the exception is thrown.
            if(license == null) {
                continue;
            }
            int featureSet = license.getFeatureSet();
            // One matching receiver is enough: featureSet 5 (binary 101) gives 5 & 1 = 1 and ends
            // the loop, while featureSet 4 gives 0 and the next receiver is checked.
            if((featureSet & PRESENTATION_BIT) == PRESENTATION_BIT) {
                typeFound = true;
                break;
            }
        }
        if(!typeFound) {
            throw new PresentationModeNotSupportedException();
        }
    }

    /**
     * Validate the license of every receiver; receivers without a license are skipped.
     * @param receivers
     */
    private void validateLicense(List<Receiver> receivers) {
        for(Receiver receiver : receivers) {
            License license = ((HidReceiver)receiver).getLicense();
            if(license != null) {
                LicenseUtil.validateLicense(license);
            }
        }
    }

    /**
     * Sets presentationListener.
     * @param presentationListener
     */
    protected void setPresentationListener(PresentationListener presentationListener) {
       // The listener is held statically on HidReceiver, so it applies to every receiver.
       HidReceiver.setPresentationListener(presentationListener);
    }
}
