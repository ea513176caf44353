package com.quatatec.responsecardsdk.presentation;

/**
 * Thrown when a presentation is started without a question.
 *
 */
public class PresentationQuestionMissingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PresentationQuestionMissingException() {
        // Thrown by Presentation.start() when no question has been set.
        super("Presentation question missing");
    }
}
