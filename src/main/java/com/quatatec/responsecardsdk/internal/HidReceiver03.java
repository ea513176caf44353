package com.quatatec.responsecardsdk.internal;

import com.codeminders.hidapi.HIDDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receiver model RRRF-03. Lock, unlock, device id, version, license format and channel-in-use
 * requests are protocol packets {0x00, N, 0x04, 0x00, command, data...}; everything else is the
 * serial frame of the 02 model. The unlock key is the id XOR the seed the device sent with its id.
 */
class HidReceiver03 extends HidReceiver02 {

    private static final Logger LOGGER = LoggerFactory.getLogger(HidReceiver03.class);

    private static final String MODEL = "RRRF-03";

    /**
     * Polling every 10 ms for up to 2000 ms makes at most about 200 checks.
     */
    private static final int LICENSE_FORMAT_TIMEOUT_MILLIS = 2000;

    private static final int LICENSE_FORMAT_POLL_MILLIS = 10;

    // No field here has an initializer: the super constructor already talks to the device, and
    // replies parsed meanwhile set these fields, which an initializer would then overwrite.
    private volatile byte[] seed;

    private volatile byte[] licenseFormat;

    HidReceiver03(HIDDevice hidDevice) {
        super(hidDevice);
    }

    @Override
    public String getModel() {
        return MODEL;
    }

    @Override
    protected boolean is02Receiver() {
        return false;
    }

    @Override
    boolean isValidChannelCheckReceiver() {
        return true;
    }

    @Override
    protected ReadMessageParser getReadMessageParser() {
        return new ReadMessageParser03(this, readQueue);
    }

    @Override
    void setSeed(byte[] seed) {
        this.seed = seed;
    }

    @Override
    protected void setReceiverLicenseFormat(byte[] licenseValue) {
        licenseFormat = licenseValue;
    }

    /**
     * Waits up to 2 s for the license-format reply, which the device sends after it is unlocked.
     * The format is valid when it arrived and its first byte is not zero.
     */
    @Override
    protected boolean validateReceiverLicenseFormat() {
        long deadline = System.currentTimeMillis() + LICENSE_FORMAT_TIMEOUT_MILLIS;
        try {
            // The field is volatile, so a value set by the parsing thread is seen here. Nothing in
            // this class clears it, so a format received earlier ends the wait at once.
            while (licenseFormat == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(LICENSE_FORMAT_POLL_MILLIS);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the check below still uses
            // whatever has arrived.
            Thread.currentThread().interrupt();
        }
        // The volatile field is read once, so the null check and the indexing see the same array.
        byte[] format = licenseFormat;
        if (format == null) {
            LOGGER.warn("No license format received from receiver " + getId());
        }
        return format != null && format.length > 0 && format[0] != 0;
    }

    @Override
    protected byte[] getLockMessage() {
        return protocolMessage(LOCK_2);
    }

    @Override
    protected byte[] getDeviceIdMessage() {
        return protocolMessage(GET_DEVICE_ID_2);
    }

    /**
     * Each id byte is XORed with the seed byte at the same place. Without a seed the id goes
     * unchanged.
     */
    @Override
    protected byte[] getUnlockMessage(byte[] idBytes) {
        byte[] key = new byte[idBytes.length];
        // Read once, for the same reason as licenseFormat.
        byte[] currentSeed = seed;
        for (int i = 0; i < key.length; i++) {
            // When the seed is shorter than the id, the extra id bytes are XORed with 0; id {0x12,
            // 0x34} with seed {0xFF} gives {0xED, 0x34}.
            byte seedByte = (currentSeed != null && i < currentSeed.length) ? currentSeed[i] : 0;
            key[i] = (byte) (idBytes[i] ^ seedByte);
        }
        return protocolMessage(UNLOCK_2, key);
    }

    @Override
    protected byte[] getFirmwareVersionMessage() {
        return protocolMessage(GET_VERSION_2);
    }

    @Override
    protected byte[] getChannelInUseMessage(int channelNum) {
        // The cast keeps only the low 8 bits, so channel 256 is sent as 0.
        return protocolMessage(GET_CHANNEL_IN_USE, (byte) channelNum);
    }

    byte[] getLicenseFormatMessage() {
        return protocolMessage(GET_LICENSE_FORMAT);
    }

    /**
     * Builds {0x00, N, 0x04, 0x00, command, data...}.
     */
    private static byte[] protocolMessage(byte command, byte... data) {
        // Five header bytes come before the data, and there is no trailing ETX. GET_VERSION_2
        // alone gives {0x00, 3, 0x04, 0x00, 0x04}, since N counts every byte after itself.
        byte[] message = new byte[data.length + 5];
        message[0] = HEADER;
        message[1] = (byte) (data.length + 3);
        message[2] = PROTOCOL_PACKET;
        message[3] = COMMAND_1;
        message[4] = command;
        System.arraycopy(data, 0, message, 5, data.length);
        return message;
    }
}
