/*
 * Drives a HidReceiver through StandInReceivers.open on a ReceiverStandIn, which records every
 * frame written to it and can send frames back. Each test checks what the receiver reports (model,
 * id, firmware, channel, state) against the values the device was built with, then checks the
 * frames written for the expected commands. Frames arrive from the receiver's worker threads, so
 * the helpers poll the recorded list until WAIT_MILLIS runs out instead of reading it once.
 */
package com.quatatec.responsecardsdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatatec.responsecardsdk.question.MultipleChoiceType;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.receiver.ChannelCheckNotSupportedException;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.ReceiverStandIn;

/**
 * Receiver start-up, channel handling, NAK recovery and shutdown on the stand-in device.
 */
public class HidReceiverTest {

    /**
     * Upper bound for each polling helper; well under the 20000 ms test timeout, so a missing
     * frame fails an assertion instead of the timeout.
     */
    private static final long WAIT_MILLIS = 3000;

    @Test(timeout = 20000)
    public void receiver02ComesUpWithItsIdFirmwareAndChannelAndHasNoChannelCheck() {
        // Built as model 2, id "0a1b2c", firmware "1.2", channel 41; the assertions below show the
        // model read back as "RRRF-02" and the id upper-cased to "0A1B2C".
        ReceiverStandIn device = new ReceiverStandIn(2, "0a1b2c", "1.2", 41);
        Receiver receiver = StandInReceivers.open(device);
        try {
            assertEquals("RRRF-02", receiver.getModel());
            assertEquals("0A1B2C", receiver.getId());
            assertEquals("1.2", receiver.getFirmwareVersion());
            assertEquals(41, receiver.getChannel());
            // The plain id unlocks this model.
            assertArrayEquals(new byte[] {0, 6, 2, 0x45, 0x0a, 0x1b, 0x2c, 3}, firstWritten(device, 0x45));
            assertFalse(receiver.isChannelInUseSupported());
            try {
                // Must throw; fail is reached only if the call returns normally.
                receiver.isCurrentChannelInUse();
                fail("02 receivers have no channel check");
            } catch (ChannelCheckNotSupportedException expected) {
                // expected
            }
        } finally {
            // Closing in finally releases the device and stops the workers even when an assertion
            // fails.
            StandInReceivers.close(receiver);
        }
    }

    @Test(timeout = 20000)
    public void receiver03UnlocksWithTheSeededKeyAndChecksChannelsInUse() {
        ReceiverStandIn device = new ReceiverStandIn(3, "1a2b3c4d", "0.5.0", 12);
        // Marks channel 30 busy before the receiver opens on channel 12, so asking for 30 gives
        // true, 31 gives false and the current channel gives false.
        device.setChannelInUse(30);
        Receiver receiver = StandInReceivers.open(device);
        try {
            assertEquals("RRRF-03", receiver.getModel());
            assertEquals("1A2B3C4D", receiver.getId());
            assertEquals("0.5.0", receiver.getFirmwareVersion());
            assertEquals(12, receiver.getChannel());
            assertTrue(receiver.isChannelInUseSupported());

            // Cast needed because isChannelInUse(int) is not on the Receiver interface.
            assertTrue(((HidReceiver) receiver).isChannelInUse(30));
            assertFalse(((HidReceiver) receiver).isChannelInUse(31));
            assertFalse(receiver.isCurrentChannelInUse());
            // findWritten does not wait; the frame's last byte is 30, the channel asked above.
            assertNotNull(findWritten(device, new byte[] {0, 4, 4, 0, 0x12, 30}));
        } finally {
            StandInReceivers.close(receiver);
        }
    }

    @Test(timeout = 20000)
    public void setChannelSendsTheChannelAndRefusesChannelsOutside1To82() throws Exception {
        ReceiverStandIn device = new ReceiverStandIn(4, "00ff10ee", "0.5.0", 5);
        Receiver receiver = StandInReceivers.open(device);
        try {
            assertEquals("RRRF-04", receiver.getModel());
            // Frames written at start-up are counted here, so awaitFrame matches only frames sent
            // after setChannel.
            int before = device.written().size();
            receiver.setChannel(7);
            // Channel 7 goes out as the three characters '0', '0', '7'.
            assertTrue(awaitFrame(device, before, new byte[] {0, 7, 2, 0x63, 0x30, '0', '0', '7', 3}));
            assertEquals(7, device.getChannel());
            assertEquals(7, receiver.getChannel());

            // 82 is the top of the range and is accepted; 0 and 83 lie just outside 1 to 82.
            receiver.setChannel(82);
            for (int refused : new int[] {0, 83}) {
                try {
                    receiver.setChannel(refused);
                    fail("channel " + refused + " accepted");
                } catch (IllegalArgumentException expected) {
                    // A refused channel leaves the last accepted one, 82, in place.
                    assertEquals(82, receiver.getChannel());
                }
            }
        } finally {
            StandInReceivers.close(receiver);
        }
    }

    @Test(timeout = 20000)
    public void nakReinitializesTheReceiverAndRestoresTheRunningQuestion() throws Exception {
        ReceiverStandIn device = new ReceiverStandIn(2, "abcdef", "1.2", 20);
        Receiver receiver = StandInReceivers.open(device);
        try {
            StandInReceivers.startPresentation(receiver, new SingleResponseMultipleChoice(MultipleChoiceType.ALPHA));
            assertTrue(awaitFrame(device, 0, new byte[] {0, 5, 2, 0x70, 0x6b, 0x31, 3}));
            // Presentation frames already written are skipped when looking for the frames that
            // follow the NAK.
            int before = device.written().size();

            device.sendFrame(new byte[] {3, 0x02, 0x15});

            // The receiver locks, asks for its id, unlocks, resets all modes and re-enables the
            // question.
            assertTrue(awaitFrame(device, before, new byte[] {0, 3, 2, 0x4C, 3}));
            // Each awaitFrame searches independently from before, so these checks prove each frame
            // was sent, not their order.
            assertTrue(awaitFrame(device, before, new byte[] {0, 3, 2, 0x43, 3}));
            assertTrue(awaitFrame(device, before, new byte[] {0, 6, 2, 0x45, (byte) 0xab, (byte) 0xcd, (byte) 0xef, 3}));
            assertTrue(awaitFrame(device, before, new byte[] {0, 5, 2, 0x70, 0x33, 0x30, 3}));
            assertTrue(awaitFrame(device, before, new byte[] {0, 5, 2, 0x70, 0x6b, 0x31, 3}));
            // 0x6b is the mode SingleResponseMultipleChoice.getModes returns, so the question is
            // active again.
            assertTrue(device.isModeEnabled(0x6b));
            assertEquals(ReceiverState.PRESENTATION_STARTED, ((HidReceiver) receiver).getReceiverState());
        } finally {
            StandInReceivers.close(receiver);
        }
    }

    @Test(timeout = 20000)
    public void closeStopsTheWorkersWritesDisableAllAndLockAndClosesTheDevice() throws Exception {
        ReceiverStandIn device = new ReceiverStandIn(3, "01020304", "0.5.0", 3);
        Receiver receiver = StandInReceivers.open(device);
        StandInReceivers.startPresentation(receiver, new SingleResponseMultipleChoice(MultipleChoiceType.NUMERIC));
        assertTrue(awaitFrame(device, 0, new byte[] {0, 5, 2, 0x70, 0x6b, 0x31, 3}));

        // Not in a finally block here, because the assertions below inspect what close wrote.
        StandInReceivers.close(receiver);

        assertTrue(device.isClosed());
        List<byte[]> written = device.written();
        int size = written.size();
        // Only the last two frames are checked, in order; frames written earlier are ignored.
        assertArrayEquals(new byte[] {0, 5, 2, 0x70, 0x33, 0x30, 3}, written.get(size - 2));
        assertArrayEquals(new byte[] {0, 3, 4, 0, 0x06}, written.get(size - 1));
        assertFalse(device.isModeEnabled(0x6b));
    }

    /** Waits until the device was written the frame, looking from the given index on. */
    private static boolean awaitFrame(ReceiverStandIn device, int from, byte[] frame) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        do {
            List<byte[]> written = device.written();
            // Math.min keeps subList from throwing when from is past the current size.
            for (byte[] candidate : written.subList(Math.min(from, written.size()), written.size())) {
                if (Arrays.equals(candidate, frame)) {
                    return true;
                }
            }
            // The do-while scans at least once even if the deadline has already passed.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    private static byte[] firstWritten(ReceiverStandIn device, int command) {
        return device.awaitWritten(command, WAIT_MILLIS);
    }

    /**
     * Scans once without waiting and returns null when no written frame matches.
     */
    private static byte[] findWritten(ReceiverStandIn device, byte[] frame) {
        for (byte[] written : device.written()) {
            if (Arrays.equals(written, frame)) {
                return written;
            }
        }
        return null;
    }
}
