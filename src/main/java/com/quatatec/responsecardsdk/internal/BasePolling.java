/*
 * Sends the same on or off switch for participant messages or the presenter card to each receiver
 * in a list, in list order; an empty list does nothing.
 */
package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

/**
 * This class enables or disables participant messages and the presenter card on the given receivers.
 *
 */
public abstract class BasePolling {

	protected void enableParticipantMessages(List<Receiver> receivers) {
		for (int i = 0; i < receivers.size(); i++) {
			// Each element is cast to HidReceiver, so any other Receiver type throws
			// ClassCastException and receivers earlier in the list stay switched.
			HidReceiver hidReceiver = (HidReceiver) receivers.get(i);
			hidReceiver.enableParticipantMessages();
		}
	}
	
	protected void disableParticipantMessages(List<Receiver> receivers) {
		for (int i = 0; i < receivers.size(); i++) {
			HidReceiver hidReceiver = (HidReceiver) receivers.get(i);
			hidReceiver.disableParticipantMessages();
		}
	}
	
	protected void enablePresenterCard(List<Receiver> receivers) {
		for (int i = 0; i < receivers.size(); i++) {
			HidReceiver hidReceiver = (HidReceiver) receivers.get(i);
			hidReceiver.enablePresenterCard();
		}
	}
	
	protected void disablePresenterCard(List<Receiver> receivers) {
		for (int i = 0; i < receivers.size(); i++) {
			HidReceiver hidReceiver = (HidReceiver) receivers.get(i);
			hidReceiver.disablePresenterCard();
		}
	}
}
