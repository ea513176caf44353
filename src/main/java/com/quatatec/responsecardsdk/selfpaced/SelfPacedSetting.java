package com.quatatec.responsecardsdk.selfpaced;

import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.List;

/**
 * The self-paced settings: the receivers to use, the listener receiving the events and what the
 * keypads ask the participant. Built with {@link SelfPacedSettingBuilder}.
 *
 */
public class SelfPacedSetting {

    /**
     * The fields are protected so that SelfPacedSettingBuilder, a subclass, can fill them. A
     * SelfPacedSetting itself has no setters.
     */
    protected List<Receiver> receivers;
    protected SelfPacedListener selfPacedListener;
    protected boolean displayVersionPrompt = false;
    protected KeypadInputMode versionKeypadInputMode = KeypadInputMode.NUMERIC;
    protected UserIdPromptMode displayUserIdPrompt = UserIdPromptMode.OFF;
    protected KeypadInputMode userIdKeypadInputMode = KeypadInputMode.ALPHA_NUMERIC;
    protected boolean displayInitialMessage = false;
    protected FinalMessageMode displayFinalMessage = FinalMessageMode.OFF;

    /**
     * Package-private, so only code in this package, such as the builder, creates an empty
     * setting.
     */
    SelfPacedSetting() {
    }

    /**
     * Copies every field from the given setting but keeps the receiver list as passed. Any field
     * added to this class must be copied here too, or built settings fall back to its default.
     */
    SelfPacedSetting(SelfPacedSetting setting, List<Receiver> receivers) {
        this.receivers = receivers;
        this.selfPacedListener = setting.selfPacedListener;
        this.displayVersionPrompt = setting.displayVersionPrompt;
        this.versionKeypadInputMode = setting.versionKeypadInputMode;
        this.displayUserIdPrompt = setting.displayUserIdPrompt;
        this.userIdKeypadInputMode = setting.userIdKeypadInputMode;
        this.displayInitialMessage = setting.displayInitialMessage;
        this.displayFinalMessage = setting.displayFinalMessage;
    }

    /**
     * Get the receivers used in self-paced mode
     * @return The receivers
     */
    public List<Receiver> getReceivers() {
        // Returns the stored list itself, so a caller changing it changes this setting.
        return receivers;
    }

    /**
     * Get the listener receiving the self-paced events
     * @return The self-paced listener
     */
    public SelfPacedListener getSelfPacedListener() {
        return selfPacedListener;
    }

    /**
     * Whether the keypads ask for a version (default false)
     * @return true if the keypads ask for a version
     */
    public boolean isDisplayVersionPrompt() {
        return displayVersionPrompt;
    }

    /**
     * Get the keys accepted for the version (default NUMERIC)
     * @return The keypad input mode of the version
     */
    public KeypadInputMode getVersionKeypadInputMode() {
        return versionKeypadInputMode;
    }

    /**
     * Whether the keypads ask for a user id (default OFF)
     * @return The user id prompt mode
     */
    public UserIdPromptMode getDisplayUserIdPrompt() {
        return displayUserIdPrompt;
    }

    /**
     * Get the keys accepted for the user id (default ALPHA_NUMERIC)
     * @return The keypad input mode of the user id
     */
    public KeypadInputMode getUserIdKeypadInputMode() {
        return userIdKeypadInputMode;
    }

    /**
     * Whether the keypads show an initial message (default false)
     * @return true if the keypads show an initial message
     */
    public boolean isDisplayInitialMessage() {
        return displayInitialMessage;
    }

    /**
     * Whether the keypads show a final message (default OFF)
     * @return The final message mode
     */
    public FinalMessageMode getDisplayFinalMessage() {
        return displayFinalMessage;
    }
}
