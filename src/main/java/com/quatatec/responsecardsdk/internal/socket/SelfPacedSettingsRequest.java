/*
 * Carries self-paced settings for a list of ReceiverForSocket entries: the user id prompt mode,
 * keypad input modes for the user id and the version, whether to prompt for a version, and how the
 * initial and final messages are shown. Every field except the receiver list starts with a
 * default, so a caller sets only what differs. The receiver list stays null until setReceivers is
 * called.
 */
package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;
import com.quatatec.responsecardsdk.selfpaced.FinalMessageMode;
import com.quatatec.responsecardsdk.selfpaced.KeypadInputMode;
import com.quatatec.responsecardsdk.selfpaced.UserIdPromptMode;

import java.util.List;

class SelfPacedSettingsRequest extends TurningJsonObject {
    
    private List<ReceiverForSocket> receivers;
    /**
     * Defaults to OFF, so there is no user id prompt unless it is set.
     */
    private UserIdPromptMode userIdPromptMode = UserIdPromptMode.OFF;
    /**
     * The user id defaults to alphanumeric keypad input, while the version on the next line
     * defaults to numeric input.
     */
    private KeypadInputMode userIdKeypadInputMode = KeypadInputMode.ALPHA_NUMERIC;
    private KeypadInputMode versionKeypadInputMode = KeypadInputMode.NUMERIC;
    private boolean promptVersion = false;
    private boolean displayInitialMessage = false;
    /**
     * The initial message is a plain boolean, but the final message takes a FinalMessageMode,
     * which defaults to OFF.
     */
    private FinalMessageMode displayFinalMessage = FinalMessageMode.OFF;

    
    public List<ReceiverForSocket> getReceivers() {
        return receivers;
    }
    
    /**
     * Keeps the caller's list reference, so later changes to that list show through getReceivers.
     */
    public void setReceivers(List<ReceiverForSocket> receivers) {
        this.receivers = receivers;
    }

    public UserIdPromptMode getUserIdPromptMode() {
        return userIdPromptMode;
    }

    public void setUserIdPromptMode(UserIdPromptMode userIdPromptMode) {
        this.userIdPromptMode = userIdPromptMode;
    }

    public KeypadInputMode getUserIdKeypadInputMode() {
        return userIdKeypadInputMode;
    }

    public void setUserIdKeypadInputMode(KeypadInputMode userIdKeypadInputMode) {
        this.userIdKeypadInputMode = userIdKeypadInputMode;
    }

    public KeypadInputMode getVersionKeypadInputMode() {
        return versionKeypadInputMode;
    }

    public void setVersionKeypadInputMode(KeypadInputMode versionKeypadInputMode) {
        this.versionKeypadInputMode = versionKeypadInputMode;
    }

    public FinalMessageMode getDisplayFinalMessage() {
        return displayFinalMessage;
    }

    public void setDisplayFinalMessage(FinalMessageMode displayFinalMessage) {
        this.displayFinalMessage = displayFinalMessage;
    }

    public boolean isDisplayInitialMessage() {
        return displayInitialMessage;
    }

    public void setDisplayInitialMessage(boolean displayInitialMessage) {
        this.displayInitialMessage = displayInitialMessage;
    }

    public boolean isPromptVersion() {
        return promptVersion;
    }

    public void setPromptVersion(boolean promptVersion) {
        this.promptVersion = promptVersion;
    }
}
