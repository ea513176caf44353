/*
 * Turns a presentation login request into a participant, asks the presentation listener whether
 * that participant may log in from the device, and builds the reply packet. The calls run as
 * parse, then send, then getWriteMessage; send's result is carried in validLogin and the static
 * login map.
 */
package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.Participant;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class PresentationLoginEvent extends ListenerEvent {
	private byte[] sessionId;
	private Participant participant;
	private boolean validLogin = false;

	/**
	 * Shared by all instances and keyed by device id; only true is ever stored here.
	 */
	private static ConcurrentHashMap<String, Boolean> deviceLoginStatus = new ConcurrentHashMap<String, Boolean>();

	public byte[] getSessionId() {
		return sessionId;
	}
	public void setSessionId(byte[] sessionId) {
		this.sessionId = sessionId;
	}

	public Participant getParticipant() {
		return participant;
	}

	public boolean isValidLogin() {
		return this.validLogin;
	}
	
	public static ConcurrentHashMap<String, Boolean> getDeviceLoginStatus() {
		return deviceLoginStatus;
	}

	@Override
	public void parse(byte[]... messages) {
		super.parse(messages);
		parseParticipant(messages[0]);
	}
	private void parseParticipant(byte[] msg) {
		participant = new Participant();
		participant.setId(new String(Arrays.copyOfRange(msg, MessageProperties.INDEX_PRESENTATION_LOGIN_PARTICIPANT_ID_START, MessageProperties.INDEX_PRESENTATION_LOGIN_PARTICIPANT_ID_END)).trim());
	}

	@Override
	public void send() {
		// Needs the participant set by parse; until this runs, validLogin stays false and the
		// reply reports a rejected login.
		this.validLogin = HidReceiver.getPresentationListener().isValidParticipantLogin(device, participant);
		if( this.validLogin )
			deviceLoginStatus.put(device.getId(), true);		
	}

	@Override
	public byte[] getWriteMessage() {
		// size
		// command
		// device_id - 6 characters device_id - must be 0 padded
		// blank
		// is_valid_session
		// session
		// checkSum

		byte[] message = new byte[] {0x00, 0x24, 0x02, 0x54, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x60, 0x00,
                0x00, 0x00, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
                0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x03};

		// 0x02 marks an accepted login, 0x01 a rejected one.
		byte isLoginValid = (byte)(validLogin ? 0x02 : 0x01);
		// Pads short ids with leading zeros, so "123" becomes "000123"; a longer id keeps only its
		// first six bytes.
		byte[] device_id = StringUtils.leftPad(device.getId(), 6, '0').getBytes();
		System.arraycopy(device_id, 0, message, INDEX_START_DEVICE_ID, 0x06);
		System.arraycopy(new byte[] {isLoginValid}, 0, message, INDEX_PRESENTATION_LOGIN_VALID, 0x01);
		// sessionId must be set and hold at least two bytes, or this copy throws.
		System.arraycopy(sessionId, 0, message, INDEX_PRESENTATION_LOGIN_SESSION_ID_START, 0x02);

		return message;
	}
}
