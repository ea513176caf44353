package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;

/**
 * Socket payload saying whether participant logins (or custom ids) are required.
 */
class LoginRequest extends TurningJsonObject {

    private boolean required;

    boolean isRequired() {
        // False until a deserialized payload sets it.
        return required;
    }
}
