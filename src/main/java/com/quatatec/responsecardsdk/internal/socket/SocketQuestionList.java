/*
 * Holds a question list's id, description and questions as plain fields, filled through
 * package-private setters and read back through the public QuestionList getters.
 */
package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.responsecardsdk.internal.Question;
import com.quatatec.responsecardsdk.selfpaced.QuestionList;

import java.util.List;

/**
 * A QuestionList built from the client's RequestQuestionList.
 */
class SocketQuestionList implements QuestionList {

    private String id;
    private String description;
    private List<Question> questions;

    @Override
    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    @Override
    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Keeps the list it is given, not a copy, so later changes by the caller show through
     * getQuestions.
     */
    void setQuestions(List<Question> questions) {
        this.questions = questions;
    }
}
