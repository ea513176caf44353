package com.quatatec.responsecardsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quatatec.responsecardsdk.InvalidLicenseException;
import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.receiver.ReceiverManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/**
 * Licence refusals, and no timer thread left behind by a refused receiver manager.
 */
public class LicenseRulesTest {

    private static final String WRONG_CHECKSUM =
            "0000000000000000000000000000000000000000000000000000000000000000";

    @Test
    public void refusesNullIncompleteAndWrongLicenses() {
        License[] refused = {
            null,
            new License(null, "name", WRONG_CHECKSUM),
            new License("salt", "", WRONG_CHECKSUM),
            new License("salt", "name", ""),
            new License("salt", "name", WRONG_CHECKSUM),
            new License("salt", "name", DigestUtils.sha256Hex("salt" + "name")),
            new License("salt", "name", "not hex"),
        };
        for (License license : refused) {
            try {
                LicenseUtil.validateLicense(license);
                fail("accepted license " + (license == null ? null : license.getChecksum()));
            } catch (InvalidLicenseException expected) {
                // refused as required
            }
        }
    }

    @Test
    public void receiverManagerRefusesPlaceholderLicenseAndStartsNoTimer() {
        ReceiverManager.closeInstance();
        int timersBefore = timerThreads();
        try {
            ReceiverManager.getInstance(new License("LICENSE_SALT_PLACEHOLDER",
                    "LICENSE_NAME_PLACEHOLDER", "LICENSE_CHECKSUM_PLACEHOLDER"));
            fail("placeholder license accepted");
        } catch (InvalidLicenseException expected) {
            assertEquals(timersBefore, timerThreads());
        }
    }

    private static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                count++;
            }
        }
        return count;
    }
}
