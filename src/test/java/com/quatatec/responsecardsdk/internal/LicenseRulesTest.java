package com.quatatec.responsecardsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quatatec.responsecardsdk.InvalidLicenseException;
import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.receiver.ReceiverManager;

import org.junit.Test;

/**
 * Licence refusals, the licence JSON form read by the socket, and the feature set rule.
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

    @Test(expected = InvalidLicenseException.class)
    public void receiverManagerRefusesPlaceholderLicenseBeforeOpeningDevices() {
        ReceiverManager.closeInstance();
        ReceiverManager.getInstance(new License("LICENSE_SALT_PLACEHOLDER",
                "LICENSE_NAME_PLACEHOLDER", "LICENSE_CHECKSUM_PLACEHOLDER"));
    }

    @Test
    public void licenseIsReadFromJsonAndSurvivesRoundTrip() throws Exception {
        License license = new License();
        license.deserialize("{\"salt\":\"s\",\"name\":\"n\",\"checksum\":\"c\","
                + "\"featureSet\":3,\"unknown\":true}");
        assertLicense(license, 3);

        License copy = new License();
        copy.deserialize(license.serialize());
        assertLicense(copy, 3);
    }

    @Test
    public void featureSetIsParsedFromTextAndDefaultsToNone() {
        License license = new License();
        license.setFeatureSet(" 2 ");
        assertEquals(2, license.getFeatureSet());
        license.setFeatureSet("presentation");
        assertEquals(0, license.getFeatureSet());
        license.setFeatureSet(null);
        assertEquals(0, license.getFeatureSet());
    }

    private static void assertLicense(License license, int featureSet) {
        assertEquals("s", license.getSalt());
        assertEquals("n", license.getName());
        assertEquals("c", license.getChecksum());
        assertEquals(featureSet, license.getFeatureSet());
    }
}
