/*
 * Checks that bad licences are refused: LicenseUtil.validateLicense throws for each faulty
 * licence, ReceiverManager.getInstance throws without adding a "Timer-" thread, and a
 * RefreshReceiversTask whose device listing keeps failing leaves the Timer thread that runs it
 * alive. The thread test counts live threads by name before and after the refused call.
 */
package com.quatatec.responsecardsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quatatec.responsecardsdk.InvalidLicenseException;
import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.receiver.ReceiverManager;
import com.tellato.c3pollingsupport.C3ToolServiceTest;
import com.tellato.c3pollingsupport.ToolClient;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/**
 * Licence refusals, no timer thread left behind by a refused receiver manager, and a refresh timer
 * that outlives a failed refresh.
 */
public class LicenseRulesTest {

    /**
     * Has the length of a sha256Hex digest, so the cases using it differ from a good licence in
     * checksum content, not length.
     */
    private static final String WRONG_CHECKSUM =
            "0000000000000000000000000000000000000000000000000000000000000000";

    @Test
    public void refusesNullIncompleteAndWrongLicenses() {
        // Covers a null licence, each field missing or empty in turn, a checksum of the right
        // length that does not match, a bare SHA-256 of salt then name, and a checksum that is not
        // hex; every entry must throw.
        License[] refused = {
            null,
            new License(null, "name", WRONG_CHECKSUM),
            new License("salt", "", WRONG_CHECKSUM),
            new License("salt", "name", ""),
            new License("salt", "name", WRONG_CHECKSUM),
            new License("salt", "name", DigestUtils.sha256Hex("salt" + "name")),
            new License("salt", "name", "not hex"),
        };
        for (License license : refused) {
            try {
                LicenseUtil.validateLicense(license);
                fail("accepted license " + (license == null ? null : license.getChecksum()));
            } catch (InvalidLicenseException expected) {
                // refused as required
            }
        }
    }

    @Test
    public void receiverManagerRefusesPlaceholderLicenseAndStartsNoTimer() {
        // Drops any manager left by another test before threads are counted and getInstance is
        // called.
        ReceiverManager.closeInstance();
        int timersBefore = timerThreads();
        try {
            ReceiverManager.getInstance(new License("LICENSE_SALT_PLACEHOLDER",
                    "LICENSE_NAME_PLACEHOLDER", "LICENSE_CHECKSUM_PLACEHOLDER"));
            fail("placeholder license accepted");
        } catch (InvalidLicenseException expected) {
            // Timer's default thread names start with "Timer-", so an unchanged count means the
            // refused manager left no timer thread running.
            assertEquals(timersBefore, timerThreads());
        }
    }

    @Test
    public void refreshTimerOutlivesAFailedRefresh() throws Exception {
        // Built past the licence check, with no HID manager: every device listing fails.
        ReceiverManager manager = C3ToolServiceTest.managerWith();
        ToolClient.setField(AbstractReceiverManager.class, manager, "receiverUids", new ArrayList<String>());
        ToolClient.setField(AbstractReceiverManager.class, manager, "lastRefresh", System.currentTimeMillis());
        // Reaches the task class by its binary name and its constructor taking the manager;
        // setAccessible lets the test call it.
        Constructor<?> task = Class.forName(AbstractReceiverManager.class.getName() + "$RefreshReceiversTask")
                .getDeclaredConstructor(AbstractReceiverManager.class);
        task.setAccessible(true);
        // Named so its thread is not counted among the managers' "Timer-" threads.
        Timer timer = new Timer("refresh-test");
        try {
            // Runs at once and then every 100 ms, so the failing refresh runs about three or four
            // times during the 300 ms sleep.
            timer.schedule((TimerTask) task.newInstance(manager), 0, 100);
            Thread.sleep(300);
            // A Timer whose thread has ended refuses new tasks with IllegalStateException.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
        } finally {
            timer.cancel();
        }
    }

    /**
     * Counts only threads alive at the call, matched by the default Timer name prefix.
     */
    private static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                count++;
            }
        }
        return count;
    }
}
