/*
 * Pairs a ResponseType with a String message in a TurningJsonObject subclass, and only code in
 * this package can reach its accessors.
 */
package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;

/**
 * A message used internally for containing the response message.
 * 
 */
class Message extends TurningJsonObject {
    /**
     * Null until setType is called, and nothing here checks that both fields were set.
     */
    private ResponseType type;
    private String message;
    
    String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    ResponseType getType() {
        return type;
    }

    void setType(ResponseType type) {
        this.type = type;
    }
}
