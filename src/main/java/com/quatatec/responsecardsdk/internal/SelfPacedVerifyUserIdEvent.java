package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.Participant;

/**
 * A keypad asks whether the user id the participant typed is valid. A valid participant is kept
 * as the device's participant, for its responses.
 * <p>
 * Frame 0x81, L=29, [10]=0xf3: [12..26] user id (space padded).
 * <p>
 * Reply [10]=0xf3: [11] 0x02 valid / 0x01 invalid.
 */
class SelfPacedVerifyUserIdEvent extends SelfPacedEvent {

    private Participant participant;
    private boolean valid;

    @Override
    public void parse(byte[]... messages) {
        super.parse(messages);
        // A fresh participant per frame, holding only the typed id.
        participant = new Participant();
        participant.setId(getText(messages[0], INDEX_SELF_PACED_USER_ID_START, INDEX_SELF_PACED_USER_ID_END));
    }

    @Override
    public void send() {
        valid = getListener().isValidParticipant(device, participant);
        // Only a valid participant is stored. An invalid id leaves PARTICIPANT_MAP as it was.
        if (valid) {
            PARTICIPANT_MAP.put(device.getId(), participant);
        }
    }

    @Override
    public byte[] getWriteMessage() {
        byte[] message = createWriteMessage(SELF_PACED_VERIFY_USER_ID);
        // This reply uses the same byte [11] as the final-send valid flag.
        message[INDEX_SELF_PACED_RESPONSE_FINAL_SEND_IS_VALID] = valid ? VALID : INVALID;
        return message;
    }
}
