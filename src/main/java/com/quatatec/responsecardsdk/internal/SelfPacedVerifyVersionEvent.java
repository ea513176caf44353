package com.quatatec.responsecardsdk.internal;

/**
 * A keypad asks whether the version the participant typed is valid.
 * <p>
 * Frame 0x81, L=29, [10]=0xf2: [12..26] version (space padded).
 * <p>
 * Reply [10]=0xf2: [11] 0x02 valid / 0x01 invalid.
 */
class SelfPacedVerifyVersionEvent extends SelfPacedEvent {

    private String version;
    private boolean valid;

    @Override
    public void parse(byte[]... messages) {
        super.parse(messages);
        version = getText(messages[0], INDEX_SELF_PACED_VERSION_START, INDEX_SELF_PACED_VERSION_END);
    }

    @Override
    public void send() {
        // The result lives only in this event and its reply. Nothing is stored for the device.
        valid = getListener().isValidVersion(device, version);
    }

    @Override
    public byte[] getWriteMessage() {
        byte[] message = createWriteMessage(SELF_PACED_VERIFY_VERSION);
        // Same byte [11] and the same values as the user id check.
        message[INDEX_SELF_PACED_RESPONSE_FINAL_SEND_IS_VALID] = valid ? VALID : INVALID;
        return message;
    }
}
