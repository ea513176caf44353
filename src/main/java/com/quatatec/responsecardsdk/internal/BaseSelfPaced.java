/*
 * Drives self-paced sessions on the receivers held by selfPacedSetting: logins start first,
 * passing the setting to HidReceiver, then questions start and stop, and stopping logins also
 * clears the shared alias map. A license check requires at least one receiver to carry the
 * self-paced feature bit.
 */
package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.SelfPacedModeNotSupportedException;
import com.quatatec.responsecardsdk.receiver.Receiver;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedListener;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedSetting;

import java.util.List;

/**
 * This class starts and stops self-paced logins and questions on the receivers of the self-paced setting,
 * and checks that a receiver license supports self-paced mode.
 *
 */
public abstract class BaseSelfPaced extends BasePolling {

	/**
	 * Must be set before any method here runs, since each one reads its receiver list from it.
	 */
	protected SelfPacedSetting selfPacedSetting;
	
	// feature set bit of the license that enables self-paced mode
	private static final byte SELF_PACED_BIT = 2;
	
	protected void startLogins() {
		// Given through a static call before any receiver starts logins.
		HidReceiver.setSelfPacedSetting(selfPacedSetting);
		
		List<Receiver> receivers = selfPacedSetting.getReceivers();
		for (int i = 0; i < receivers.size(); i++) {
			HidReceiver hidReceiver = (HidReceiver) receivers.get(i);
			hidReceiver.startSelfPacedLogins();
		}
	}
	
	protected void startQuestions() {
		List<Receiver> receivers = selfPacedSetting.getReceivers();
		for (int i = 0; i < receivers.size(); i++) {
			HidReceiver hidReceiver = (HidReceiver) receivers.get(i);
			hidReceiver.startSelfPacedQuestions();
		}
	}
	
	protected void stopQuestions() {
		List<Receiver> receivers = selfPacedSetting.getReceivers();
		for (int i = 0; i < receivers.size(); i++) {
			HidReceiver hidReceiver = (HidReceiver) receivers.get(i);
			hidReceiver.stopSelfPacedQuestions();
		}
	}
	
	protected void stopLogins() {
		List<Receiver> receivers = selfPacedSetting.getReceivers();
		for (int i = 0; i < receivers.size(); i++) {
			HidReceiver hidReceiver = (HidReceiver) receivers.get(i);
			hidReceiver.stopSelfPacedLogins();
		}
		// Cleared only after every receiver has stopped logins.
		ListenerEvent.QT_ALIAS_MAP.clear();
	}

    protected void validateLicenseType() {
        boolean typeFound = false;
        List<Receiver> receivers = selfPacedSetting.getReceivers();
        for (Receiver receiver : receivers) {
            License license = ((HidReceiver) receiver).getLicense();
            if (license == null) {
                continue;
            }
            int featureSet = license.getFeatureSet();
            // For example a feature set of 6 passes, since 6 & 2 = 2, while 5 gives 0; receivers
            // with no license are skipped.
            if ((featureSet & SELF_PACED_BIT) == SELF_PACED_BIT) {
                typeFound = true;
                break;
            }
        }
        // Also thrown when the list is empty or no receiver has a license.
        if (!typeFound) {
            throw new SelfPacedModeNotSupportedException();
        }
    }

	/**
	 * A static call, so the listener is not stored on this object.
	 */
	protected void setSelfPacedListener(SelfPacedListener selfPacedListener) {
		HidReceiver.setSelfPacedListener(selfPacedListener);
	}
}
