package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;

/**
 * The outcome of a request, sent to the client as the body of its reply: success, or the kind of
 * error that stopped it.
 */
class Result extends TurningJsonObject {

    /**
     * False until a request succeeds; errorMessage stays null on success.
     */
    private boolean success;
    private ErrorMessage errorMessage;

    boolean isSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * setSuccess(true) does not clear this; the two fields are set separately, so callers keep
     * them consistent.
     */
    void setErrorMessage(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }
}
