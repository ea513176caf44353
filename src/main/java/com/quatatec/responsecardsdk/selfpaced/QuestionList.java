package com.quatatec.responsecardsdk.selfpaced;

import com.quatatec.responsecardsdk.internal.Question;

import java.util.List;

/**
 * The questions a keypad answers in self-paced mode. Question number n (from 1) is
 * getQuestions().get(n - 1).
 *
 */
public interface QuestionList {

    /**
     * Get the id of the list
     * @return The id
     */
    String getId();

    /**
     * Get the description shown on the keypad
     * @return The description
     */
    String getDescription();

    /**
     * Get the questions in order
     * @return The questions
     */
    List<Question> getQuestions();
}
