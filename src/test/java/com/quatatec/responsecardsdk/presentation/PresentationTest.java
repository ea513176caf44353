/*
 * These tests check three things. The settings builder refuses to build until it has a non-empty
 * receiver list and a non-null listener. Presentation works out which features are supported from
 * each receiver's model and firmware version. Start and the support queries refuse to run without
 * a setting, and start also refuses without a question. Every test works on the per-test
 * Presentation field with the shared no-op listener, and the after-test step resets its setting.
 */
package com.quatatec.responsecardsdk.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Setting rules of the builder and the checks Presentation makes before touching receivers.
 */
public class PresentationTest {

    /**
     * Does nothing and rejects every participant login; the tests only need a non-null listener to
     * satisfy the builder.
     */
    private static final PresentationListener LISTENER = new PresentationListener() {
        public void responseReceivedEvent(Response response) {
        }

        public boolean isValidParticipantLogin(Device device, Participant participant) {
            return false;
        }

        public void participantMessageReceivedEvent(Device device, String message) {
        }

        public void presenterCardCommandReceivedEvent(Device device, PresenterCardCommand command) {
        }
    };

    /**
     * JUnit 4 creates a new test instance for each test method, so each test starts from a
     * Presentation with no setting.
     */
    private final Presentation presentation = new Presentation();

    @After
    public void clearSharedListener() {
        // The listener is static on the receivers, so it must not leak into other tests.
        presentation.setPresentationSetting(new PresentationSettingBuilder());
    }

    @Test
    public void buildNeedsReceiversAndListener() {
        // Each missing piece is tried in turn: nothing set, only a listener, an empty receiver
        // list, and receivers with a null listener. Each of these must fail to build.
        PresentationSettingBuilder builder = new PresentationSettingBuilder();
        assertMissing(builder);
        builder.setPresentationListener(LISTENER);
        assertMissing(builder);
        builder.setReceivers(new ArrayList<Receiver>());
        assertMissing(builder);
        builder.setReceivers(receivers(new TestReceiver("MODEL-X", "0.5.0")));
        builder.setPresentationListener(null);
        assertMissing(builder);
        builder.setPresentationListener(LISTENER);

        // The setting must keep its own list: clearing the builder's list after build still leaves
        // one receiver in the setting.
        PresentationSetting setting = builder.build();
        builder.getReceivers().clear();
        assertEquals(1, setting.getReceivers().size());
    }

    @Test
    public void firmwareChecksRefuseOldFirmwareAndTheOldestModel() {
        // Versions are compared part by part as numbers. 0.10.2 passes even though it sorts before
        // 0.5.0 as a string. 0.4.7 keeps logins but loses custom ids, 0.3.3 loses both, and model
        // RRRF-02 loses both at any firmware.
        assertSupport(true, true, new TestReceiver("MODEL-X", "0.5.0"));
        assertSupport(true, true, new TestReceiver("MODEL-X", "0.10.2"));
        assertSupport(true, false, new TestReceiver("MODEL-X", "0.4.7"));
        assertSupport(false, false, new TestReceiver("MODEL-X", "0.3.3"));
        assertSupport(false, false, new TestReceiver("RRRF-02", "9.9.9"));
        // One receiver that is too old turns both features off for the whole setting.
        assertSupport(false, false, new TestReceiver("MODEL-X", "0.5.0"),
                new TestReceiver("MODEL-X", "0.3.3"));
    }

    @Test
    public void enablingUnsupportedFeatureThrows() {
        // RRRF-02 supports neither feature, so each enable call must throw its own typed
        // exception.
        presentation.setPresentationSetting(setting(new TestReceiver("RRRF-02", "1.2")));
        try {
            presentation.enableRequireParticipantLogins();
            fail("participant logins enabled");
        } catch (ParticipantLoginsNotSupportedException expected) {
            // refused before any receiver is touched
        }
        try {
            presentation.enableRequestCustomId();
            fail("custom id enabled");
        } catch (CustomIdNotSupportedException expected) {
            // refused before any receiver is touched
        }
    }

    @Test
    public void startNeedsSettingThenQuestion() {
        try {
            presentation.start();
            fail("started without setting");
        } catch (PresentationSettingMissingException expected) {
            // setting is checked first
        }
        try {
            presentation.isRequestCustomIdSupported();
            fail("checked without setting");
        } catch (PresentationSettingMissingException expected) {
            // no setting, no answer
        }
        // Only the setting is supplied here, so the next missing piece start reports is the
        // question.
        presentation.setPresentationSetting(setting(new TestReceiver("MODEL-X", "0.5.0")));
        try {
            presentation.start();
            fail("started without question");
        } catch (PresentationQuestionMissingException expected) {
            // question is checked before the license and the receivers
        }
    }

    /**
     * Installs a new setting on each call, so earlier cases do not carry over. The last receiver's
     * firmware becomes the assertion message to name the failing case.
     */
    private void assertSupport(boolean logins, boolean customId, Receiver... receivers) {
        presentation.setPresentationSetting(setting(receivers));
        String firmware = receivers[receivers.length - 1].getFirmwareVersion();
        if (logins) {
            assertTrue(firmware, presentation.isRequireParticipantLoginsSupported());
        } else {
            assertFalse(firmware, presentation.isRequireParticipantLoginsSupported());
        }
        if (customId) {
            assertTrue(firmware, presentation.isRequestCustomIdSupported());
        } else {
            assertFalse(firmware, presentation.isRequestCustomIdSupported());
        }
    }

    private static PresentationSetting setting(Receiver... receivers) {
        PresentationSettingBuilder builder = new PresentationSettingBuilder();
        builder.setReceivers(receivers(receivers));
        builder.setPresentationListener(LISTENER);
        return builder.build();
    }

    /**
     * Copies into an ArrayList because the list from Arrays.asList has a fixed size. Clearing that
     * list would throw rather than test that the setting keeps a copy.
     */
    private static List<Receiver> receivers(Receiver... receivers) {
        return new ArrayList<Receiver>(Arrays.asList(receivers));
    }

    /**
     * Fails the test unless build throws the missing-setting exception.
     */
    private static void assertMissing(PresentationSettingBuilder builder) {
        try {
            builder.build();
            fail("built without receivers or listener");
        } catch (PresentationSettingMissingException expected) {
            // refused as required
        }
    }

    /**
     * A receiver known only by model and firmware.
     */
    private static final class TestReceiver implements Receiver {

        private final String model;
        private final String firmwareVersion;

        /**
         * Only model and firmware vary, because these are the only inputs the support checks read.
         */
        TestReceiver(String model, String firmwareVersion) {
            this.model = model;
            this.firmwareVersion = firmwareVersion;
        }

        /**
         * The id is built from model and firmware, so receivers with different model or firmware
         * get distinct ids.
         */
        public String getId() {
            return "ID-" + model + "-" + firmwareVersion;
        }

        public String getModel() {
            return model;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        /**
         * The channel is fixed at 1 and the setter ignores its argument; no test here changes
         * channels.
         */
        public int getChannel() {
            return 1;
        }

        public void setChannel(int channel) {
        }

        /**
         * Reports that channel-in-use detection is not supported and the channel is never in use.
         */
        public boolean isCurrentChannelInUse() {
            return false;
        }

        public boolean isChannelInUseSupported() {
            return false;
        }
    }
}
