// A plain stand-in for the USB keypad receiver that the test machines lack. It takes the
// host's HID output reports, answers them the way a receiver does (id, seed, lock, unlock,
// version, channel, licence format, channel in use) and hands its replies and any frame a test
// sends back as input reports. It keeps the channel and the enabled modes, and records every
// frame the host wrote. It is test-only code on the test classpath.
package standin;

import com.codeminders.hidapi.HIDDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in receiver device. Host frames are {0x00, N, ...N bytes}; serial frames carry STX 0x02 at
 * [2], the command at [3] and ETX 0x03 last, protocol packets (models 3 and 4) carry 0x04 0x00 at
 * [2..3] and the command at [4]. Input reports are 64 bytes with the meaningful length at [0].
 */
public class ReceiverStandIn extends HIDDevice {

    private static final int REPORT_SIZE = 64;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte FAMILY_INFO = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final int MODE_PRESENTATION_ALL = 0x33;
    private static final int MODE_PRESENTATION_LOGINS = 0x40;
    private static final int MODE_REQUEST_CUSTOM_ID = 0x41;
    private static final int COMMAND_SELF_PACED_LOGINS = 0x76;
    private static final int COMMAND_SELF_PACED_QUESTIONS = 0x82;

    private final int model;
    private final byte[] id;
    private final String firmware;
    private final byte[] seed = new byte[4];
    private final BlockingQueue<byte[]> input = new LinkedBlockingQueue<byte[]>();
    private final List<byte[]> written = new ArrayList<byte[]>();
    private final Set<Integer> enabledModes = new HashSet<Integer>();
    private final Set<Integer> channelsInUse = new HashSet<Integer>();
    private int clearedUpTo = 0;
    private volatile int channel;
    private volatile boolean locked = true;
    private volatile boolean closed = false;

    /**
     * @param model 2, 3 or 4
     * @param id receiver id as hex, 6 characters for model 2 and 8 for models 3 and 4
     * @param firmware "1.2" style for model 2, "0.5.0" style for models 3 and 4
     * @param channel channel the receiver reports, 1 to 82
     */
    public ReceiverStandIn(int model, String id, String firmware, int channel) {
        super(0L);
        if (model < 2 || model > 4) {
            throw new IllegalArgumentException("model must be 2, 3 or 4");
        }
        int idLength = model == 2 ? 3 : 4;
        if (id.length() != idLength * 2) {
            throw new IllegalArgumentException("id must have " + (idLength * 2) + " hex characters");
        }
        this.model = model;
        this.id = new byte[idLength];
        for (int i = 0; i < idLength; i++) {
            this.id[i] = (byte) Integer.parseInt(id.substring(i * 2, i * 2 + 2), 16);
        }
        this.firmware = firmware;
        this.channel = channel;
        new Random().nextBytes(seed);
    }

    public int getModel() {
        return model;
    }

    /**
     * Delivers a device-to-host message ([0] = count of meaningful bytes) as the next input report.
     */
    public void sendFrame(byte[] message) {
        input.offer(Arrays.copyOf(message, Math.max(REPORT_SIZE, message.length)));
    }

    /** Copy of every frame the host wrote, oldest first. */
    public List<byte[]> written() {
        synchronized (written) {
            List<byte[]> copy = new ArrayList<byte[]>();
            for (byte[] frame : written) {
                copy.add(frame.clone());
            }
            return copy;
        }
    }

    /**
     * First serial frame with [3] == command written since the last clear, waiting up to
     * timeoutMillis for it; null on timeout.
     */
    public byte[] awaitWritten(int command, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (written) {
            while (true) {
                for (int i = clearedUpTo; i < written.size(); i++) {
                    byte[] frame = written.get(i);
                    if (frame.length > 3 && frame[2] == STX && frame[3] == (byte) command) {
                        return frame.clone();
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    written.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Later awaitWritten calls only see frames written after this call. */
    public void clearWritten() {
        synchronized (written) {
            clearedUpTo = written.size();
        }
    }

    public int getChannel() {
        return channel;
    }

    /**
     * Whether a mode is enabled: presentation mode bytes (0x6b, 0x80, 0x40 logins, 0x41 custom
     * id ...) and the self-paced commands 0x76 (logins) and 0x82 (questions).
     */
    public boolean isModeEnabled(int mode) {
        synchronized (enabledModes) {
            return enabledModes.contains(mode & 0xFF);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Marks a channel as used by another receiver nearby, for the channel-in-use check. */
    public void setChannelInUse(int channel) {
        synchronized (channelsInUse) {
            channelsInUse.add(channel);
        }
    }

    @Override
    public int write(byte[] data) throws IOException {
        if (closed) {
            throw new IOException("device closed");
        }
        byte[] frame = data.clone();
        if (frame.length > 3) {
            int end = Math.min(frame.length, 2 + (frame[1] & 0xFF));
            if (frame[2] == STX) {
                answerSerial(frame[3] & 0xFF, Arrays.copyOfRange(frame, 4, Math.max(4, end - 1)));
            } else if (frame[2] == FAMILY_INFO && frame[3] == 0 && model > 2 && end > 4) {
                answerProtocol(frame[4], Arrays.copyOfRange(frame, 5, end));
            }
        }
        // Recorded after it took effect, so a test that saw the frame also sees its effect.
        synchronized (written) {
            written.add(frame);
            written.notifyAll();
        }
        return data.length;
    }

    @Override
    public int readTimeout(byte[] buffer, int timeoutMillis) {
        try {
            byte[] report = timeoutMillis < 0 ? input.take() : input.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            return report == null ? 0 : copyReport(report, buffer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    @Override
    public int read(byte[] buffer) {
        return readTimeout(buffer, -1);
    }

    /**
     * The blocking mode is ignored here, and read always waits for a report. In hidapi, read after
     * disableBlocking returns 0 at once when no report is waiting.
     */
    @Override
    public void enableBlocking() {
    }

    @Override
    public void disableBlocking() {
    }

    /**
     * This only sets a flag: write then throws, but queued reports can still be read. hidapi's
     * close releases the native device handle.
     */
    @Override
    public void close() {
        closed = true;
    }

    private int copyReport(byte[] report, byte[] buffer) {
        int length = Math.min(report.length, buffer.length);
        System.arraycopy(report, 0, buffer, 0, length);
        return length;
    }

    private void answerSerial(int command, byte[] data) {
        if (model == 2) {
            if (command == 0x4C) {
                locked = true;
                return;
            }
            if (command == 0x45) {
                locked = !Arrays.equals(data, id);
                return;
            }
            if (command == 0x43) {
                reply(FAMILY_INFO, (byte) 0x43, (byte) 0, id[0], id[1], id[2]);
                return;
            }
        }
        if (locked) {
            return;
        }
        switch (command) {
        case 0x76:
            if (data.length == 0 && model == 2) {
                String[] parts = firmware.split("\\.");
                reply(FAMILY_INFO, (byte) 0x7a, (byte) 0, (byte) parts[0].charAt(0), (byte) parts[1].charAt(0));
            } else if (data.length > 0) {
                setMode(COMMAND_SELF_PACED_LOGINS, data[0] == 0x31);
            }
            break;
        case COMMAND_SELF_PACED_QUESTIONS:
            if (data.length > 0) {
                setMode(COMMAND_SELF_PACED_QUESTIONS, data[0] == 0x31);
            }
            break;
        case 0x63:
            if (data.length == 1 && data[0] == 0x31) {
                byte[] digits = String.format("%03d", channel).getBytes();
                reply(STX, (byte) 0x72, (byte) 0, digits[0], digits[1], digits[2], ETX);
            } else if (data.length == 4 && data[0] == 0x30) {
                channel = Integer.parseInt(new String(data, 1, 3));
            }
            break;
        case 0x70:
            if (data.length >= 2) {
                int mode = data[0] & 0xFF;
                if (mode == MODE_PRESENTATION_ALL && data[1] == 0x30) {
                    synchronized (enabledModes) {
                        enabledModes.clear();
                    }
                } else if (mode == MODE_PRESENTATION_LOGINS || mode == MODE_REQUEST_CUSTOM_ID) {
                    setMode(mode, data[1] == 0x01);
                } else {
                    setMode(mode, data[1] == 0x31);
                }
            }
            break;
        default:
            break;
        }
    }

    private void answerProtocol(byte command, byte[] data) {
        switch (command) {
        case 0x02:
            reply(FAMILY_INFO, (byte) 0, (byte) 0x02, id[0], id[1], id[2], id[3], seed[0], seed[1], seed[2], seed[3]);
            break;
        case 0x06:
            locked = true;
            reply(FAMILY_INFO, (byte) 0, (byte) 0x06, ACK);
            break;
        case 0x07:
            boolean keyValid = data.length >= 4;
            for (int i = 0; keyValid && i < 4; i++) {
                keyValid = data[i] == (byte) (id[i] ^ seed[i]);
            }
            if (keyValid) {
                locked = false;
            }
            reply(FAMILY_INFO, (byte) 0, (byte) 0x07, keyValid ? ACK : NAK);
            break;
        case 0x04:
            if (!locked) {
                String[] parts = firmware.split("\\.");
                reply(FAMILY_INFO, (byte) 0, (byte) 0x04, (byte) Integer.parseInt(parts[0]),
                        (byte) Integer.parseInt(parts[1]), (byte) Integer.parseInt(parts[2]));
            }
            break;
        case 0x09:
            byte[] format = new byte[REPORT_SIZE];
            format[0] = (byte) REPORT_SIZE;
            format[1] = FAMILY_INFO;
            format[3] = 0x09;
            format[4] = 0x01;
            input.offer(format);
            break;
        case 0x12:
            if (!locked && data.length >= 1) {
                boolean inUse;
                synchronized (channelsInUse) {
                    inUse = channelsInUse.contains(data[0] & 0xFF);
                }
                reply(FAMILY_INFO, (byte) 0, (byte) 0x12, data[0], inUse ? (byte) 0xFF : (byte) 0x00);
            }
            break;
        default:
            break;
        }
    }

    private void setMode(int mode, boolean enabled) {
        synchronized (enabledModes) {
            if (enabled) {
                enabledModes.add(mode);
            } else {
                enabledModes.remove(mode);
            }
        }
    }

    /** Queues {L, family, bytes...} as an input report. */
    private void reply(byte family, byte... bytes) {
        byte[] message = new byte[bytes.length + 2];
        message[0] = (byte) message.length;
        message[1] = family;
        System.arraycopy(bytes, 0, message, 2, bytes.length);
        sendFrame(message);
    }
}
