package com.quatatec.responsecardsdk.internal.socket;

import com.quatatec.json.library.model.TurningJsonObject;

/**
 * A self-paced event sent to the client; the deviceId names the keypad it concerns, and a
 * client's answer is matched to the waiting event by it.
 */
class SocketSelfPacedEvent extends TurningJsonObject {

    /**
     * Null until set; an event sent without it cannot be matched to a keypad.
     */
    private String deviceId;

    String getDeviceId() {
        return deviceId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
