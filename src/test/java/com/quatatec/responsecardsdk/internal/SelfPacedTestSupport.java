package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.selfpaced.SelfPacedSetting;

/**
 * Test helper: starts and stops self-paced logins and questions on the receivers of a setting the
 * way SelfPaced does, but past the licence-type check, since stand-in receivers carry no licence.
 */
public final class SelfPacedTestSupport extends BaseSelfPaced {

    /**
     * Constructing the helper sets the shared listener from the setting, so even stop replaces
     * whichever listener was set before.
     */
    private SelfPacedTestSupport(SelfPacedSetting selfPacedSetting) {
        this.selfPacedSetting = selfPacedSetting;
        setSelfPacedListener(selfPacedSetting.getSelfPacedListener());
    }

    /** Sets the shared listener and setting, then starts logins and questions. */
    public static void start(SelfPacedSetting selfPacedSetting) {
        SelfPacedTestSupport support = new SelfPacedTestSupport(selfPacedSetting);
        support.startLogins();
        support.startQuestions();
    }

    /** Stops questions and logins, which also clears the custom ids of the keypads. */
    public static void stop(SelfPacedSetting selfPacedSetting) {
        SelfPacedTestSupport support = new SelfPacedTestSupport(selfPacedSetting);
        // Stops in the reverse order of start: questions first, then logins.
        support.stopQuestions();
        support.stopLogins();
    }
}
