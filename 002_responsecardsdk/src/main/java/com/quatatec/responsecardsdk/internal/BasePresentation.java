package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.PresentationModeNotSupportedException;
import com.quatatec.responsecardsdk.presentation.PresentationListener;
import com.quatatec.responsecardsdk.presentation.PresentationSetting;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

/**
 * This class starts and stops presentation mode on the receivers of the presentation setting, toggles
 * participant logins and custom id requests, and checks that a receiver license supports presentation mode.
 *
 */
public abstract class BasePresentation extends BasePolling {

	protected PresentationSetting presentationSetting;
	
	protected Question question;
	
	// feature set bit of the license that enables presentation mode
	private static final byte PRESENTATION_BIT = 1;
	
	protected void start() {
		List<Receiver> receivers = presentationSetting.getReceivers();
		for (Receiver receiver : receivers) {
			HidReceiver hidReceiver = (HidReceiver) receiver;
			hidReceiver.startPresentation(question);
		}
	}
	
	protected void stop() {
		List<Receiver> receivers = presentationSetting.getReceivers();
		for (Receiver receiver : receivers) {
			HidReceiver hidReceiver = (HidReceiver) receiver;
			hidReceiver.stopPresentation();
		}
	}
	
	protected void enableRequireParticipantLogins(List<Receiver> receivers) {
		for (Receiver receiver : receivers) {
			HidReceiver hidReceiver = (HidReceiver) receiver;
			hidReceiver.enablePresentationLogin();
		}
	}
	
	protected void disableRequireParticipantLogins(List<Receiver> receivers) {
		for (Receiver receiver : receivers) {
			HidReceiver hidReceiver = (HidReceiver) receiver;
			hidReceiver.disablePresentationLogin();
		}
	}
	
	protected void enableRequestCustomId(List<Receiver> receivers) {
		for (Receiver receiver : receivers) {
			HidReceiver hidReceiver = (HidReceiver) receiver;
			hidReceiver.enableRequestCustomId();
		}
	}
	
	protected void disableRequestCustomId(List<Receiver> receivers) {
		for (Receiver receiver : receivers) {
			HidReceiver hidReceiver = (HidReceiver) receiver;
			hidReceiver.disableRequestCustomId();
		}
		// Question alias mappings are shared statically, so turning custom id requests off clears
		// them for all receivers.
		ListenerEvent.QT_ALIAS_MAP.clear();
	}

    /**
     * One receiver whose license has the presentation bit is enough. Receivers without a license
     * are skipped, and an empty list throws.
     */
    protected void validateLicenseType() {
        boolean typeFound = false;
        List<Receiver> receivers = presentationSetting.getReceivers();
        for (Receiver receiver : receivers) {
            License license = ((HidReceiver) receiver).getLicense();
            if (license == null) {
                continue;
            }
            int featureSet = license.getFeatureSet();
            // Example: a featureSet of 3 has bit 1 set, so it passes, while a featureSet of 2
            // fails.
            if ((featureSet & PRESENTATION_BIT) == PRESENTATION_BIT) {
                typeFound = true;
                break;
            }
        }
        if (!typeFound) {
            throw new PresentationModeNotSupportedException();
        }
    }

	protected void setPresentationListener(PresentationListener presentationListener) {
		// The listener is static on HidReceiver, so it is shared by every receiver and every
		// presentation.
		HidReceiver.setPresentationListener(presentationListener);
	}
}
