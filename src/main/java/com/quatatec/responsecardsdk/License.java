package com.quatatec.responsecardsdk;

import com.quatatec.json.library.model.TurningJsonObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The license needed to use the SDK. The checksum is verified by the SDK, and the feature set
 * says which modes the license allows.
 *
 */
public class License extends TurningJsonObject {

    /**
     * The mapper reads and writes these fields directly. JSON input sets the int featureSet
     * without going through the String setter.
     */
    private String salt;
    private String name;
    private String checksum;
    /**
     * Feature bits: 1 allows presentation mode, 2 allows self-paced mode. Starts at 0, no mode.
     */
    private int featureSet;

    /**
     * Creates an empty license, to be filled through the setters or from JSON.
     */
    public License() {
    }

    /**
     * Creates a license.
     * @param salt The license salt
     * @param name The license name
     * @param checksum The license checksum
     */
    public License(String salt, String name, String checksum) {
        // featureSet stays 0 here, so a license built with this constructor allows no mode until
        // setFeatureSet is called.
        this.salt = salt;
        this.name = name;
        this.checksum = checksum;
    }

    /**
     * Get the license salt
     * @return The license salt
     */
    public String getSalt() {
        return salt;
    }

    /**
     * Set the license salt
     * @param salt The license salt
     */
    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * Get the license name
     * @return The license name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the license name
     * @param name The license name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the license checksum
     * @return The license checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Set the license checksum
     * @param checksum The license checksum
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Get the feature set of the license
     * @return The feature bits: 1 presentation mode, 2 self-paced mode
     */
    public int getFeatureSet() {
        return featureSet;
    }

    /**
     * Set the feature set of the license from its decimal text, for example "3" for both modes.
     * Null or text that is not a whole number sets no feature (0).
     * @param featureSet The feature set as text
     */
    public void setFeatureSet(String featureSet) {
        // trim maps null to null, and toInt maps null, non-numeric or overflowing text to 0. So "
        // 3 " gives 3, while "3a" and "99999999999" give 0.
        this.featureSet = NumberUtils.toInt(StringUtils.trim(featureSet));
    }
}
