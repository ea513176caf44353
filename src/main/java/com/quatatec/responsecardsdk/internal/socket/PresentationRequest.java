/*
 * Bundles a list of ReceiverForSocket entries with one RequestQuestion in a public
 * TurningJsonObject subclass. Both fields start null, and setReceivers keeps the caller's list
 * itself rather than a copy.
 */
package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;

import java.util.List;

public class PresentationRequest extends TurningJsonObject {

    private List<ReceiverForSocket> receivers;
    private RequestQuestion question;
    
    public List<ReceiverForSocket> getReceivers() {
        return receivers;
    }
    
    public void setReceivers(List<ReceiverForSocket> receivers) {
        this.receivers = receivers;
    }
    
    public RequestQuestion getQuestion() {
        return question;
    }
    
    public void setQuestion(RequestQuestion question) {
        this.question = question;
    }
}
