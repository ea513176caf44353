package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.selfpaced.FinalMessageMode;
import com.quatatec.responsecardsdk.selfpaced.KeypadInputMode;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedMode;
import com.quatatec.responsecardsdk.selfpaced.UserIdPromptMode;

import org.apache.commons.lang.RandomStringUtils;

/**
 * A keypad starts a self-paced login. The listener gives the mode and the session token, and the
 * reply tells the keypad the mode, the token and what to ask the participant.
 * <p>
 * Frame 0x81, L=29, [10]=0xf1: [12..13] battery level, [14..19] last token (space padded),
 * [20..22] keypad software version, [23..25] language, [26] hardware revision, [27] custom id
 * (0 = none; stored as the device's custom id).
 * <p>
 * Reply [10]=0xf1: [11..12] setting word (high byte, low byte), [13..18] token (space padded).
 * Setting word bits: 0x0100 resume (clear: new session), 0x0001 ask user id, 0x0002 numeric user
 * id, 0x0004 ask version, 0x0008 numeric version, 0x0010 show initial message, 0x0020 show final
 * message.
 * <p>
 * A new session forgets the keypad's question list and answers, and offers a new random token; a
 * resumed one offers the keypad's last token.
 */
class SelfPacedLoginInitiatedEvent extends SelfPacedEvent {

    /**
     * Six characters: the width of the token field [13..18] in the reply and of the last token
     * [14..19] in the request.
     */
    private static final int TOKEN_SIZE = 6;

    /**
     * Resume sits in the high byte and the other flags in the low byte. Example: a resume with a
     * numeric user id prompt gives 0x0103, written as 0x01 then 0x03.
     */
    private static final int SETTING_RESUME = 0x0100;
    private static final int SETTING_USER_ID_PROMPT = 0x0001;
    private static final int SETTING_USER_ID_NUMERIC = 0x0002;
    private static final int SETTING_VERSION_PROMPT = 0x0004;
    private static final int SETTING_VERSION_NUMERIC = 0x0008;
    private static final int SETTING_INITIAL_MESSAGE = 0x0010;
    private static final int SETTING_FINAL_MESSAGE = 0x0020;

    private String lastToken;
    private SelfPacedMode selfPacedMode;
    private String token;

    @Override
    public void parse(byte[]... messages) {
        super.parse(messages);
        byte[] message = messages[0];
        lastToken = getText(message, INDEX_SELF_PACED_LAST_TOKEN_START, INDEX_SELF_PACED_LAST_TOKEN_END);
        // A zero byte means no custom id, so the device's custom id is left as it was.
        if (message[INDEX_SELF_PACED_CUSTOM_ID] != 0) {
            // & 0xFF reads the byte unsigned, so 0xC8 becomes "200" rather than "-56".
            String customId = Integer.toString(message[INDEX_SELF_PACED_CUSTOM_ID] & 0xFF);
            QT_ALIAS_MAP.put(device.getId(), customId);
            device.setCustomId(customId);
        }
    }

    @Override
    public void send() {
        selfPacedMode = getListener().loginInitiatedEvent(device);
        // A null mode from the listener is handled as a new session.
        if (selfPacedMode == null) {
            selfPacedMode = SelfPacedMode.NEW;
        }
        String offeredToken = lastToken;
        if (selfPacedMode == SelfPacedMode.NEW) {
            // Clearing runs before a token is offered, so a new session never keeps the old
            // question list or answers.
            clearDevice();
            offeredToken = RandomStringUtils.randomAlphanumeric(TOKEN_SIZE);
        }
        // The listener may replace the offered token. Only null keeps the offered one, so an empty
        // string is sent as the token.
        token = getListener().selfPacedTokenEvent(device, offeredToken);
        if (token == null) {
            token = offeredToken;
        }
    }

    @Override
    public byte[] getWriteMessage() {
        int setting = 0;
        // Only RESUME sets this bit. Any other mode leaves it clear, which the keypad reads as a
        // new session.
        if (selfPacedMode == SelfPacedMode.RESUME) {
            setting |= SETTING_RESUME;
        }
        if (selfPacedSetting.getDisplayUserIdPrompt() != UserIdPromptMode.OFF) {
            setting |= SETTING_USER_ID_PROMPT;
        }
        if (selfPacedSetting.getUserIdKeypadInputMode() == KeypadInputMode.NUMERIC) {
            setting |= SETTING_USER_ID_NUMERIC;
        }
        if (selfPacedSetting.isDisplayVersionPrompt()) {
            setting |= SETTING_VERSION_PROMPT;
        }
        if (selfPacedSetting.getVersionKeypadInputMode() == KeypadInputMode.NUMERIC) {
            setting |= SETTING_VERSION_NUMERIC;
        }
        if (selfPacedSetting.isDisplayInitialMessage()) {
            setting |= SETTING_INITIAL_MESSAGE;
        }
        if (selfPacedSetting.getDisplayFinalMessage() != FinalMessageMode.OFF) {
            setting |= SETTING_FINAL_MESSAGE;
        }

        byte[] message = createWriteMessage(SELF_PACED_LOGIN_INITIATED);
        message[INDEX_SELF_PACED_RESPONSE_SETTING_HIGH_BITS] = (byte) (setting >> 8);
        message[INDEX_SELF_PACED_RESPONSE_SETTING_LOW_BITS] = (byte) setting;
        // Written into the six-character token field, space padded.
        putText(message, INDEX_SELF_PACED_TOKEN_START, token, TOKEN_SIZE);
        return message;
    }
}
