package com.quatatec.responsecardsdk;

/**
 * Thrown when the license is missing or not valid.
 *
 */
public class InvalidLicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed, and no cause or detail is carried.
     */
    public InvalidLicenseException() {
        super("Invalid license");
    }
}
