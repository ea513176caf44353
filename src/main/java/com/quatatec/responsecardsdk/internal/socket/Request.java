/*
 * Pairs a RequestType with a String message, as Message does with ResponseType. The accessors are
 * package-private and neither field is checked, so either may stay null.
 */
package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;

/**
 * A message used internally for containing the request message.
 * 
 */
class Request extends TurningJsonObject {

    private RequestType type;
    private String message;

    String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    RequestType getType() {
        return type;
    }

    void setType(RequestType type) {
        this.type = type;
    }
  
}
