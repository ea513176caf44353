package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;
import com.quatatec.responsecardsdk.question.MultipleChoiceType;

/**
 * Socket-side description of a question. multipleChoiceType, responseCount and allowDuplicates
 * are read only for the multiple choice types.
 */
class RequestQuestion extends TurningJsonObject {

    /**
     * Decides which of the fields below apply to this question.
     */
    private RequestQuestionType questionType;
    private MultipleChoiceType multipleChoiceType;
    /**
     * An int, so a count that was never set reads as 0, not null; allowDuplicates likewise reads
     * as false.
     */
    private int responseCount;
    private boolean allowDuplicates;

    RequestQuestionType getQuestionType() {
        return questionType;
    }

    MultipleChoiceType getMultipleChoiceType() {
        return multipleChoiceType;
    }

    int getResponseCount() {
        return responseCount;
    }

    boolean isAllowDuplicates() {
        return allowDuplicates;
    }
}
