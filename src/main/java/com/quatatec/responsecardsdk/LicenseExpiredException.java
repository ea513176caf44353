package com.quatatec.responsecardsdk;

/**
 * Thrown when the license has expired.
 *
 */
public class LicenseExpiredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed, and no cause or detail is carried.
     */
    public LicenseExpiredException() {
        super("License expired");
    }
}
