package com.quatatec.responsecardsdk.internal;

import com.quatatec.responsecardsdk.selfpaced.QuestionList;

/**
 * A keypad asks for the description of its question list. The listener is asked for the question
 * list if the keypad has none yet.
 * <p>
 * Frame 0x81, L=29, [10]=0xf5: no data.
 * <p>
 * Reply [10]=0xf5: [13..36] description (24 characters; blank without a list).
 */
class SelfPacedQuestionListDescriptionEvent extends SelfPacedEvent {

    private String description;

    @Override
    public void send() {
        QuestionList questionList = getQuestionList();
        // Null without a question list, which leaves the description field blank.
        description = (questionList == null) ? null : questionList.getDescription();
    }

    @Override
    public byte[] getWriteMessage() {
        byte[] message = createWriteMessage(SELF_PACED_QUESTION_LIST_DESCRIPTION);
        // At most SELF_PACED_MAX_SIZE_QUESTION_LIST_DESCRIPTION characters go into the frame. The
        // class comment gives this as 24.
        putText(message, INDEX_SELF_PACED_QUESTION_LIST_DESCRIPTION_START, description,
                SELF_PACED_MAX_SIZE_QUESTION_LIST_DESCRIPTION);
        return message;
    }
}
