package com.quatatec.responsecardsdk.selfpaced;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link SelfPacedSetting}.
 *
 */
public class SelfPacedSettingBuilder extends SelfPacedSetting {

    /**
     * Set the receivers used in self-paced mode
     * @param receivers The receivers
     */
    public void setReceivers(List<Receiver> receivers) {
        // The caller's list is stored as it is. build() copies it, so changes to the list after
        // build() do not reach the built setting.
        this.receivers = receivers;
    }

    /**
     * Set the listener receiving the self-paced events
     * @param selfPacedListener The self-paced listener
     */
    public void setSelfPacedListener(SelfPacedListener selfPacedListener) {
        this.selfPacedListener = selfPacedListener;
    }

    /**
     * Set whether the keypads ask for a version
     * @param displayVersionPrompt true to ask for a version
     */
    public void setDisplayVersionPrompt(boolean displayVersionPrompt) {
        this.displayVersionPrompt = displayVersionPrompt;
    }

    /**
     * Set the keys accepted for the version
     * @param versionKeypadInputMode The keypad input mode of the version
     */
    public void setVersionKeypadInputMode(KeypadInputMode versionKeypadInputMode) {
        this.versionKeypadInputMode = versionKeypadInputMode;
    }

    /**
     * Set whether the keypads ask for a user id
     * @param displayUserIdPrompt The user id prompt mode
     */
    public void setDisplayUserIdPrompt(UserIdPromptMode displayUserIdPrompt) {
        this.displayUserIdPrompt = displayUserIdPrompt;
    }

    /**
     * Set the keys accepted for the user id
     * @param userIdKeypadInputMode The keypad input mode of the user id
     */
    public void setUserIdKeypadInputMode(KeypadInputMode userIdKeypadInputMode) {
        this.userIdKeypadInputMode = userIdKeypadInputMode;
    }

    /**
     * Set whether the keypads show an initial message
     * @param displayInitialMessage true to show an initial message
     */
    public void setDisplayInitialMessage(boolean displayInitialMessage) {
        this.displayInitialMessage = displayInitialMessage;
    }

    /**
     * Set whether the keypads show a final message
     * @param displayFinalMessage The final message mode
     */
    public void setDisplayFinalMessage(FinalMessageMode displayFinalMessage) {
        this.displayFinalMessage = displayFinalMessage;
    }

    /**
     * Builds the self-paced setting. The setting holds its own copy of the receiver list, so later
     * changes to this builder or to the list do not change it.
     * @return The self-paced setting
     * @throws SelfPacedSettingMissingException if no receiver or no listener is set
     */
    public SelfPacedSetting build() {
        // Only the receivers and the listener are required; every other field keeps its default.
        // An empty receiver list is rejected the same way as a null one.
        if (receivers == null || receivers.isEmpty() || selfPacedListener == null) {
            throw new SelfPacedSettingMissingException();
        }
        // Passing this copies the current field values, so later setter calls change only the
        // builder. The new ArrayList copies the list but not the Receiver objects, which stay
        // shared.
        return new SelfPacedSetting(this, new ArrayList<Receiver>(receivers));
    }
}
