package com.quatatec.responsecardsdk.presentation;

import com.quatatec.responsecardsdk.internal.BasePresentation;
import com.quatatec.responsecardsdk.internal.Question;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * A class containing the questions, question settings and presentation settings
 * 
 */
public final class Presentation extends BasePresentation {

    /**
     * Starts true and is only set false by stop(); start() never sets it back to true.
     */
    private boolean isStarted = true;
    private final static String RF_02_MODEL = "RRRF-02";
    /**
     * Lowest firmware versions for each feature. They are compared number by number, so "0.10.0"
     * counts as higher than "0.3.4".
     */
    private final static String REQUIRE_PARTICIPANT_LOGINS_SUPPORTED_VERSION = "0.3.4";
    /**
     * Higher than the participant login threshold. Both checks reject the same model, so any
     * receiver that passes the custom id check also passes the participant login check.
     */
    private final static String REQUIRE_CUSTOM_ID_SUPPORTED_VERSION = "0.4.8";

    /**
     * Get the {@link PresentationSetting}, containing the presentation settings.
     * @return the presentationSetting
     */
    public PresentationSetting getPresentationSetting() {
        return presentationSetting;
    }

    /**
     * Set the {@link PresentationSetting}, containing the presentation settings.
     * @param presentationSetting the presentationSetting to set
     */
    public void setPresentationSetting(
            PresentationSetting presentationSetting) {
        this.presentationSetting = presentationSetting;
        // presentationSetting must not be null here, or this line throws NullPointerException.
        setPresentationListener(presentationSetting.getPresentationListener());
    }

    /**
     * Get the {@link Question}, containing the question settings.
     * @return the question
     */
    public Question getQuestion() {
        return question;
    }

    /**
     * Set the {@link Question}, containing the question settings.
     * @param question the question to set
     */
    public void setQuestion(Question question) {
        // Null is accepted here and is only rejected when start() runs.
        this.question = question;
    }

    /**
     * Starts the presentation.
     */
    @Override
    public void start() {
        // Checks run before super.start(), so a missing setting or question, or a bad license,
        // throws before anything starts.
        validatePresentation();
        validateLicenseType();
        super.start();
    }

    /**
     * Stops the presentation.
     */
    @Override
    public void stop() {
        // Set before super.stop(), so it reads false even if super.stop() throws.
        isStarted = false;
        super.stop();
    }
    
    /**
     * Enables the participant messages for all receivers
     */
    public void enableParticipantMessages() {
        // The setting is checked before the license, so a missing setting is reported first.
        validatePresentationSetting();
        validateLicenseType();
        // Unlike the disable methods, this throws when no setting is present instead of doing
        // nothing.
        enableParticipantMessages(presentationSetting.getReceivers());
    }

    /**
     * Disables the participant messages for all receivers
     */
    public void disableParticipantMessages() {
        // With no setting there is nothing to disable, so this does nothing instead of throwing.
        if (presentationSetting != null) {
            disableParticipantMessages(presentationSetting.getReceivers());
        }
    }
    
    /**
     * 
     * Enables the presenter's card for all receivers
     * 
     */
    public void enablePresenterCard() {
        // Same checks, in the same order, as enableParticipantMessages().
        validatePresentationSetting();
        validateLicenseType();
        enablePresenterCard(presentationSetting.getReceivers());
    }
    
    /**
     * 
     * Disables the presenter's card for all receivers
     * 
     */
    public void disablePresenterCard() {
        // Like disableParticipantMessages(), this does nothing without a setting and never checks
        // the license.
        if (presentationSetting != null) {
            disablePresenterCard(presentationSetting.getReceivers());
        }
    }
    
    /**
     * Enables Request Participant Logins for all receivers
     * 
     * @throws ParticipantLoginsNotSupportedException if Participant Logins
     *         is not supported by the current firmware.
     */
    public void enableRequireParticipantLogins() {
        // Fails if any receiver lacks support, so either every receiver gets the change or none
        // does.
        validateParticipantLoginSupport();
        // Runs after the support check, so an unsupported receiver is reported before any license
        // problem.
        validateLicenseType();
        // validateParticipantLoginSupport() has already thrown if the setting is null, so no
        // separate check is needed here.
        enableRequireParticipantLogins(presentationSetting.getReceivers());
    }
    
    /**
     * Disables Request Participant Logins for all receivers
     */
    public void disableRequireParticipantLogins() {
        if (presentationSetting != null) {
           disableRequireParticipantLogins(presentationSetting.getReceivers());
        }
    }

    /**
     * Enables Request Custom ID for all receivers.
     * 
     * @throws CustomIdNotSupportedException if CustomID
     *         is not supported by the current firmware.
     */
    public void enableRequestCustomId() {
        // Throws PresentationSettingMissingException when no setting is present, so the field
        // access below is reached only with a setting.
        validateCustomIdSupport();
        validateLicenseType();
        enableRequestCustomId(this.presentationSetting.getReceivers());
    }

    /**
     * Disables Request Custom Id for all receivers.
     */
    public void disableRequestCustomId() {
        if (this.presentationSetting != null) {
            disableRequestCustomId(presentationSetting.getReceivers());
        }
    }
    
    /**
     * Determines whether Request Participant Logins is supported for the
     * current receiver combination
     * 
     * @return True if supported by all receivers, false otherwise
     */
    public boolean isRequireParticipantLoginsSupported() {
        // Throws PresentationSettingMissingException when no setting is present; only the
        // not-supported case returns false.
        try {
            validateParticipantLoginSupport();
        } catch (ParticipantLoginsNotSupportedException e) {
            return false;
        } 
        
        return true;
    }

    /**
     * Determines whether Request Custom ID is supported for the 
     * currently selected receivers.
     * 
     * @return True supported, false otherwise.
     */
    public boolean isRequestCustomIdSupported() {
        // Same rules as isRequireParticipantLoginsSupported, but uses the custom ID version
        // threshold.
        try {
            validateCustomIdSupport();
        } catch (CustomIdNotSupportedException e) {
            return false;
        }
        
        return true;
    }
    
    /* private methods: */
    
    private void validatePresentation() {
        // A missing setting is reported before a missing question.
        validatePresentationSetting();
        validatePresentationQuestion();
    }
    
    private void validatePresentationSetting() {
        if (presentationSetting == null) {
            throw new PresentationSettingMissingException();
        }
    }
    
    private void validatePresentationQuestion() {
        if (question == null) {
            throw new PresentationQuestionMissingException();
        }
    }
    
    private void validateParticipantLoginSupport() {
        // Must come first, because the lines below read the setting's receivers.
        validatePresentationSetting();
        
        // A null receiver list skips the check, so the feature counts as supported. An empty list
        // also passes.
        if (presentationSetting.getReceivers() != null) {
            List<Receiver> unsupportedReceivers = new ArrayList<Receiver>();
            
            List<Receiver> receivers = presentationSetting.getReceivers();

            // Collects every receiver that fails, not just the first, so the exception can name
            // all of them.
            for (Receiver receiver: receivers) {
                if (!isValidParticipantLoginReceiver(receiver)) {
                    unsupportedReceivers.add(receiver);
                }
            }

            // Thrown only after the whole list is checked, so the exception names every failing
            // receiver.
            if (unsupportedReceivers.size() > 0) {
                throw new ParticipantLoginsNotSupportedException(unsupportedReceivers);
            }
        }
    }

    private boolean isValidParticipantLoginReceiver(Receiver receiver) {
        // The RRRF-02 model is always rejected, whatever its firmware. A null firmware version
        // throws NullPointerException.
        return !RF_02_MODEL.equals(receiver.getModel())
                && isVersionAtLeast(receiver.getFirmwareVersion(),
                    REQUIRE_PARTICIPANT_LOGINS_SUPPORTED_VERSION);
    }

    private void validateCustomIdSupport() {
        validatePresentationSetting();

        // As in validateParticipantLoginSupport(), a null receiver list skips the check and an
        // empty one passes.
        if (presentationSetting.getReceivers() != null) {
            List<Receiver> unsupportedReceivers = new ArrayList<Receiver>();
            
            List<Receiver> receivers = presentationSetting.getReceivers();

            for (Receiver receiver: receivers) {
                if (!isValidCustomIdReceiver(receiver)) {
                    unsupportedReceivers.add(receiver);
                }
            }

            if (unsupportedReceivers.size() > 0) {
                throw new CustomIdNotSupportedException(unsupportedReceivers);
            }

        }   
    }

    private boolean isValidCustomIdReceiver(Receiver receiver) {
        // Same rule as for participant logins, with threshold "0.4.8".
        return !RF_02_MODEL.equals(receiver.getModel())
                && isVersionAtLeast(receiver.getFirmwareVersion(),
                    REQUIRE_CUSTOM_ID_SUPPORTED_VERSION);
    }

    private static boolean isVersionAtLeast(String version, String lowestVersion) {
        // The dot-separated numbers are compared one by one; a missing number counts as 0.
        String[] numbers = version.split("\\.");
        String[] lowestNumbers = lowestVersion.split("\\.");
        // Runs over the longer of the two lists, so "0.4" and "0.4.0" compare as equal.
        for (int i = 0; i < Math.max(numbers.length, lowestNumbers.length); i++) {
            int number = i < numbers.length ? NumberUtils.toInt(numbers[i]) : 0;
            int lowestNumber = i < lowestNumbers.length ? NumberUtils.toInt(lowestNumbers[i]) : 0;
            // The first number that differs decides; later numbers are not looked at.
            if (number != lowestNumber) {
                return number > lowestNumber;
            }
        }
        // All numbers were equal, so a version equal to the lowest one passes.
        return true;
    }
}
