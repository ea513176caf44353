package com.quatatec.responsecardsdk.selfpaced;

import com.quatatec.responsecardsdk.internal.BaseSelfPaced;

/**
 * Self-paced mode: the keypads log in, get their questions and answer them at their own pace.
 * Logins are started first, then the questions.
 *
 */
public final class SelfPaced extends BaseSelfPaced {

    /**
     * Set the {@link SelfPacedSetting}, containing the self-paced settings and listener.
     * @param selfPacedSetting the selfPacedSetting to set, not null
     */
    public void setSelfPacedSetting(SelfPacedSetting selfPacedSetting) {
        // The field is assigned before the listener is read, and the next line dereferences the
        // argument, so a null setting fails there.
        this.selfPacedSetting = selfPacedSetting;
        setSelfPacedListener(selfPacedSetting.getSelfPacedListener());
    }

    /**
     * Starts the keypad logins on the receivers of the setting.
     * @throws SelfPacedSettingMissingException if no setting is set
     * @throws com.quatatec.responsecardsdk.SelfPacedModeNotSupportedException if no receiver
     *         license allows self-paced mode
     */
    @Override
    public void startLogins() {
        // The setting is checked before the license, so a missing setting reports
        // SelfPacedSettingMissingException even when the license check would also fail.
        validateSelfPacedSetting();
        validateLicenseType();
        super.startLogins();
    }

    /**
     * Starts the questions on the receivers of the setting. Receivers whose logins are not started
     * are left as they are.
     * @throws SelfPacedSettingMissingException if no setting is set
     * @throws com.quatatec.responsecardsdk.SelfPacedModeNotSupportedException if no receiver
     *         license allows self-paced mode
     */
    @Override
    public void startQuestions() {
        validateSelfPacedSetting();
        validateLicenseType();
        super.startQuestions();
    }

    /**
     * Stops the questions; logins go on. Does nothing when no setting is set.
     */
    @Override
    public void stopQuestions() {
        // Both stop methods do nothing without a setting instead of throwing, so calling them
        // before any setting is set never fails.
        if (selfPacedSetting != null) {
            super.stopQuestions();
        }
    }

    /**
     * Stops the logins. Does nothing when no setting is set.
     */
    @Override
    public void stopLogins() {
        if (selfPacedSetting != null) {
            super.stopLogins();
        }
    }

    /**
     * Runs before the super call in both start methods, so nothing starts without a setting.
     */
    private void validateSelfPacedSetting() {
        if (selfPacedSetting == null) {
            throw new SelfPacedSettingMissingException();
        }
    }
}
