package com.quatatec.responsecardsdk.internal;

import com.codeminders.hidapi.HIDDevice;

import java.util.Random;

/**
 * Receiver model RRRF-02. Every command is a serial frame {0x00, N, STX, command, data..., ETX},
 * where N counts the bytes after itself. The receiver has no seed, license format or channel
 * check.
 */
class HidReceiver02 extends HidReceiver {

    private static final String MODEL = "RRRF-02";

    /**
     * java.util.Random may be shared across threads, so one instance serves every receiver.
     */
    private static final Random RANDOM = new Random();

    HidReceiver02(HIDDevice hidDevice) {
        super(hidDevice);
    }

    @Override
    public String getModel() {
        return MODEL;
    }

    @Override
    protected boolean is02Receiver() {
        return true;
    }

    @Override
    boolean isValidChannelCheckReceiver() {
        return false;
    }

    @Override
    protected CreateReadMessage getCreateReadMessage() {
        // HidReceiver03 and HidReceiver04 do not override this, so every model shares this stage
        // and only the parser differs.
        return new CreateReadMessage(this, rawQueue, readQueue);
    }

    @Override
    protected ReadMessageParser getReadMessageParser() {
        return new ReadMessageParser02(this, readQueue);
    }

    /**
     * No license format is kept on this model.
     */
    @Override
    protected void setReceiverLicenseFormat(byte[] licenseValue) {
    }

    /**
     * This model has no license format to check, so it is always accepted.
     */
    @Override
    protected boolean validateReceiverLicenseFormat() {
        return true;
    }

    /**
     * This model unlocks with its plain id, so there is no seed.
     */
    @Override
    void setSeed(byte[] seed) {
    }

    /**
     * Never sent: isChannelInUse refuses this model before it asks for the message.
     */
    @Override
    protected byte[] getChannelInUseMessage(int channelNum) {
        return null;
    }

    @Override
    protected byte[] getLockMessage() {
        return serialMessage(LOCK);
    }

    @Override
    protected byte[] getDeviceIdMessage() {
        return serialMessage(GET_DEVICE_ID);
    }

    @Override
    protected byte[] getUnlockMessage(byte[] idBytes) {
        // The id bytes follow UNLOCK as they are, so a 3-byte id gives a 4-byte payload and an
        // 8-byte frame.
        byte[] data = new byte[idBytes.length + 1];
        data[0] = UNLOCK;
        System.arraycopy(idBytes, 0, data, 1, idBytes.length);
        return serialMessage(data);
    }

    @Override
    protected byte[] getFirmwareVersionMessage() {
        return serialMessage(GET_VERSION);
    }

    @Override
    protected byte[] getChannelMessage() {
        return serialMessage(GET_CHANNEL, MODE_GET);
    }

    /**
     * The channel goes as three ASCII digits, so 7 is sent as "007".
     */
    @Override
    protected byte[] getSetChannelMessage(int channel) {
        // Only channels 0 to 999 give exactly three digits; a wider value has more digits and only
        // its first three are sent.
        byte[] digits = String.format("%03d", channel).getBytes();
        return serialMessage(SET_CHANNEL, MODE_SET, digits[0], digits[1], digits[2]);
    }

    @Override
    protected byte[] getDisableAllPresentationMessage() {
        // Turning everything off is the mode toggle with PRESENTATION_ALL as the mode and
        // MODE_DISABLE as the flag, giving a 7-byte frame with N = 5.
        return getPresentationModeMessage(PRESENTATION_ALL, false);
    }

    @Override
    protected byte[] getPresentationModeMessage(byte questionMode, boolean startMode) {
        // The payload is always three bytes: PRESENTATION, the mode byte and the 0x31 or 0x30
        // flag.
        return serialMessage(PRESENTATION, questionMode, startMode ? MODE_ENABLE : MODE_DISABLE);
    }

    @Override
    protected byte[] getStartPresentationMessage() {
        // Unlike the mode toggles, start and stop put COMMAND_PRESENTATION ahead of PRESENTATION.
        return serialMessage(COMMAND_PRESENTATION, PRESENTATION, MODE_ENABLE);
    }

    @Override
    protected byte[] getStopPresentationMessage() {
        return serialMessage(COMMAND_PRESENTATION, PRESENTATION, MODE_DISABLE);
    }

    @Override
    protected byte[] getEnableInvalidResponsesMessage() {
        return getPresentationModeMessage(MODE_INVALID_RESPONSES, true);
    }

    @Override
    protected byte[] getDisableInvalidResponsesMessage() {
        return getPresentationModeMessage(MODE_INVALID_RESPONSES, false);
    }

    @Override
    protected byte[] getEnableParticipantMessagesMessage() {
        return getPresentationModeMessage(MODE_PARTICIPANT_MESSAGE, true);
    }

    @Override
    protected byte[] getDisableParticipantMessagesMessage() {
        return getPresentationModeMessage(MODE_PARTICIPANT_MESSAGE, false);
    }

    @Override
    protected byte[] getEnableParticipantMessageXrMessage() {
        return getPresentationModeMessage(MODE_PARTICIPANT_MESSAGE_XR, true);
    }

    @Override
    protected byte[] getDisableParticipantMessageXrMessage() {
        return getPresentationModeMessage(MODE_PARTICIPANT_MESSAGE_XR, false);
    }

    @Override
    protected byte[] getEnablePresenterCardMessage() {
        return getPresentationModeMessage(MODE_PRESENTER_CARD, true);
    }

    @Override
    protected byte[] getDisablePresenterCardMessage() {
        return getPresentationModeMessage(MODE_PRESENTER_CARD, false);
    }

    /**
     * Starts a new login session with two random session bytes, which the keypads echo and the
     * login replies carry.
     */
    @Override
    protected byte[] getEnablePresentationLoginMessage() {
        // Each enable replaces the stored session bytes, even while a session is already running.
        sessionId = randomSessionId();
        return serialMessage(PRESENTATION, MODE_PRESENTATION_LOGINS, MODE_PRESENTATION_LOGINS_ENABLE,
                sessionId[0], sessionId[1]);
    }

    @Override
    protected byte[] getDisablePresentationLoginMessage() {
        // Disabling sends no session bytes and leaves sessionId as it was.
        return serialMessage(PRESENTATION, MODE_PRESENTATION_LOGINS, MODE_PRESENTATION_LOGINS_DISABLE);
    }

    /**
     * Starts a new custom id session with two random session bytes, carried by the custom id
     * replies.
     */
    @Override
    protected byte[] getEnableRequestCustomIdMessage() {
        qtSessionId = randomSessionId();
        return serialMessage(PRESENTATION, MODE_REQUEST_CUSTOM_ID, MODE_REQUEST_CUSTOM_ID_ENABLE,
                qtSessionId[0], qtSessionId[1]);
    }

    @Override
    protected byte[] getDisableRequestCustomIdMessage() {
        return serialMessage(PRESENTATION, MODE_REQUEST_CUSTOM_ID, MODE_REQUEST_CUSTOM_ID_DISABLE);
    }

    @Override
    protected byte[] getStartSelfPacedLoginsMessage() {
        // Self-paced commands carry only the flag, with no PRESENTATION byte.
        return serialMessage(COMMAND_SELF_PACED_LOGINS, MODE_ENABLE);
    }

    @Override
    protected byte[] getStopSelfPacedLoginsMessage() {
        return serialMessage(COMMAND_SELF_PACED_LOGINS, MODE_DISABLE);
    }

    @Override
    protected byte[] getStartSelfPacedQuestionsMessage() {
        return serialMessage(COMMAND_SELF_PACED_QUESTIONS, MODE_ENABLE);
    }

    @Override
    protected byte[] getStopSelfPacedQuestionsMessage() {
        return serialMessage(COMMAND_SELF_PACED_QUESTIONS, MODE_DISABLE);
    }

    /**
     * Builds {0x00, N, STX, command and data..., ETX}.
     */
    static byte[] serialMessage(byte... commandAndData) {
        // Four framing bytes wrap the payload; GET_VERSION alone gives the 5-byte frame {0x00, 3,
        // STX, GET_VERSION, ETX}.
        byte[] message = new byte[commandAndData.length + 4];
        message[0] = HEADER;
        // N covers STX, the payload and ETX, and a payload over 253 bytes wraps in the byte cast.
        message[1] = (byte) (commandAndData.length + 2);
        message[2] = STX;
        System.arraycopy(commandAndData, 0, message, 3, commandAndData.length);
        message[message.length - 1] = ETX;
        return message;
    }

    private static byte[] randomSessionId() {
        // Two bytes give 65536 possible session values.
        byte[] session = new byte[2];
        RANDOM.nextBytes(session);
        return session;
    }
}
