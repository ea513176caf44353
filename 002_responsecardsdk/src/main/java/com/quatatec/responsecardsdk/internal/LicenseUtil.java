package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.InvalidLicenseException;
import com.quatatec.responsecardsdk.License;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Checks licenses before receivers are used.
 *
 */
final class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * Validates a license: salt, name and checksum must all be present, and the checksum must be
     * the SHA-256 hex digest of the salt followed by the name, in either letter case.
     * @param license The license to check
     * @throws InvalidLicenseException if the license is null, incomplete or its checksum does not
     *         match
     */
    static void validateLicense(License license) {
        if (license == null || StringUtils.isEmpty(license.getSalt())
                || StringUtils.isEmpty(license.getName())
                || StringUtils.isEmpty(license.getChecksum())) {
            throw new InvalidLicenseException();
        }
        String expectedChecksum = DigestUtils.sha256Hex(license.getSalt() + license.getName());
        if (!expectedChecksum.equalsIgnoreCase(license.getChecksum())) {
            throw new InvalidLicenseException();
        }
    }
}
