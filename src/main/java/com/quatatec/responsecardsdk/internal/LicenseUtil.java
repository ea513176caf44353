package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.InvalidLicenseException;
import com.quatatec.responsecardsdk.License;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

/**
 * Checks licenses before receivers are used.
 *
 */
final class LicenseUtil {

    /**
     * The public key (X.509, Base64) that license checksums are verified with.
     */
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEoy9Tl0eq0F2NMrdmCU1Vu"
            + "BA4K++YCk0rSnZGfvdxX7hCRDtbStmRNL8N23eWbGtlEPfq1ggKwTR60mrhDT3oDQ==";

    private LicenseUtil() {
    }

    /**
     * Validates a license: salt, name and checksum must all be present, and the checksum must be
     * a valid signature of the license, in hex.
     * @param license The license to check
     * @throws InvalidLicenseException if the license is null, incomplete or its checksum does not
     *         verify
     */
    static void validateLicense(License license) {
        // A null feature set is not rejected; the concatenation below turns it into the text
        // "null".
        if (license == null || StringUtils.isEmpty(license.getSalt())
                || StringUtils.isEmpty(license.getName())
                || StringUtils.isEmpty(license.getChecksum())) {
            throw new InvalidLicenseException();
        }
        // Salt, name and feature set are joined in this order with no separator. Any change to
        // this text makes every existing checksum fail.
        String signed = license.getSalt() + license.getName() + license.getFeatureSet();
        try {
            // The JDK's SHA256withECDSA verifies DER-encoded signatures, so the hex checksum must
            // decode to that form.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decodeBase64(PUBLIC_KEY))));
            signature.update(signed.getBytes(StandardCharsets.UTF_8));
            // Odd-length or non-hex text raises DecoderException, and a badly formed signature
            // raises a GeneralSecurityException subclass.
            if (!signature.verify(Hex.decodeHex(license.getChecksum().toCharArray()))) {
                throw new InvalidLicenseException();
            }
        } catch (DecoderException e) {
            // The cause is dropped, so callers get the same exception for bad input and for a key
            // or algorithm failure.
            throw new InvalidLicenseException();
        } catch (GeneralSecurityException e) {
            throw new InvalidLicenseException();
        }
    }
}
