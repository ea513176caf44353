/*
 * Carries a client's self-paced question list as a version, a description and RequestQuestion
 * entries; no method here sets the fields, and each getter returns its field as held.
 */
package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;

import java.util.List;

/**
 * Socket-side question list sent by the client for self-paced mode.
 */
class RequestQuestionList extends TurningJsonObject {

    private String version;
    private String description;
    private List<RequestQuestion> questions;

    String getVersion() {
        return version;
    }

    String getDescription() {
        return description;
    }

    List<RequestQuestion> getQuestions() {
        return questions;
    }
}
