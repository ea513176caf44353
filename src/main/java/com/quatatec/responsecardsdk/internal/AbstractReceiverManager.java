package com.quatatec.responsecardsdk.internal;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;
import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.receiver.ChannelCheckNotSupportedException;
import com.quatatec.responsecardsdk.receiver.Receiver;
import com.quatatec.responsecardsdk.receiver.ReceiverListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides base device discovery for subclasses.
 *
 */
public abstract class AbstractReceiverManager {

    /**
     * The timer runs a refresh every 1250 ms, starting 1250 ms after construction.
     */
    private static final int EXECUTION_PERIOD = 1250;
    /**
     * A gap between refreshes longer than this, about eleven missed periods of 1250 ms, is taken
     * to mean the system was asleep.
     */
    private static final int SLEEP_DETECTION_PERIOD = 14000;
    /**
     * This 750 ms pause runs after every listing, and twice more on the sleep path. A refresh
     * after sleep therefore waits at least 2250 ms.
     */
    private static final int HID_DEVICE_WAIT = 750;
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractReceiverManager.class);
    private static final String HID_MANAGER_ERROR = "Error communicating with receiver manager!";

    /**
     * Null until set. While it is null, receivers are still added and removed, but nobody is told.
     */
    private ReceiverListener receiverListener;
    private Timer timer;
    /**
     * Keyed by the SHA-256 uid. It is synchronized because the timer thread changes it while
     * callers read it through getAllReceivers.
     */
    private Map<String, Receiver> attachedReceivers =
            Collections.synchronizedMap(new HashMap<String, Receiver>());
    /**
     * Holds the uids seen in the current scan only. It is used only during a refresh, which runs
     * first on the constructor thread and then on the single timer thread.
     */
    private List<String> receiverUids = new ArrayList<String>();
    /**
     * Null once close has run.
     */
    private HIDManager hidManager;
    // license handed to every newly attached receiver
    private License license;
    /**
     * Shared by all managers, so the native library is loaded at most once per class loader unless
     * an earlier load returned false.
     */
    private static boolean libraryLoaded = false;
    // time of the last refresh, used to detect that the system was asleep
    private long lastRefresh = System.currentTimeMillis();
    // instance variable to signal that a refresh is being done
    private volatile boolean refreshing = false;

    /**
     * Validates the license, loads the native hid library and starts the periodic receiver refresh.
     *
     * @param license
     * @throws RuntimeException if hid manager cannot be initialized properly
     */
    protected AbstractReceiverManager(License license) {
        // Validation comes first, so an invalid license fails before the native library is loaded
        // or the timer thread is started.
        LicenseUtil.validateLicense(license);
        // When the load returns false, the flag stays false and the next manager tries again.
        // getInstance runs either way.
        if (!libraryLoaded) {
            libraryLoaded = ClassPathLibraryLoader.loadNativeHIDLibrary();
        }
        try {
            hidManager = HIDManager.getInstance();
        } catch (IOException e) {
            // The IOException cause is dropped; only the fixed message reaches the caller.
            throw new RuntimeException(HID_MANAGER_ERROR);
        }
        // The license must be set before the first refresh, because every receiver attached during
        // that refresh receives it.
        setLicense(license);
        // The first scan runs on the caller's thread, so receivers found at this point exist
        // before the constructor returns and before any listener can be set.
        refreshAttachedReceivers();
        // new Timer() starts a non-daemon thread, which keeps the JVM running until close cancels
        // it.
        timer = new Timer();
        // schedule with a period uses fixed delay, so a slow refresh pushes later ticks back
        // rather than making them run in a burst.
        timer.schedule(new RefreshReceiversTask(), EXECUTION_PERIOD, EXECUTION_PERIOD);
    }

    /**
     * Get all receivers attached to this computer. Return empty list if no devices are attached.
     *
     * @return List<Receiver> list of Receivers
     */
    public List<Receiver> getAllReceivers() {
        // This is a copy, so callers may iterate it while the timer thread adds or removes
        // receivers.
        return new ArrayList<Receiver>(attachedReceivers.values());
    }

    /**
     * Set the receiver listener to this object.
     *
     * @param receiverListener ReceiverListener to be set
     */
    public void setReceiverListener(ReceiverListener receiverListener) {
        // Only later additions and removals are reported. Receivers already attached are not
        // announced again to a new listener.
        this.receiverListener = receiverListener;
    }

    /**
     * This method sets the license to this class.
     *
     * @param license
     */
    private void setLicense(License license) {
        this.license = license;
    }

    /**
     * Cancel the refresh timer, close all receivers and release the hid manager.
     */
    protected synchronized void close() {
        // A second close finds hidManager null and does nothing.
        if (hidManager != null) {
            // The timer is cancelled before the receivers close, so a refresh that has not yet
            // started will not list devices through a released manager.
            timer.cancel();
            List<Receiver> receivers = getAllReceivers();
            for (Receiver receiver : receivers) {
                // Every attached receiver is created in filterTurningReceiver as a HidReceiver
                // subclass, so the cast holds.
                HidReceiver hidReceiver = (HidReceiver) receiver;
                hidReceiver.close();
            }
            // The manager is released only after every receiver is closed, and close sets
            // hidManager to null so it is not used afterwards.
            hidManager.release();
            hidManager = null;
        }
    }

    /**
     * Refresh Turning receivers currently connected to the system. Newly found receivers are added,
     * receivers no longer connected are removed. If the system was asleep since the last refresh, all
     * attached receivers are reinitialized afterwards.
     */
    private void refreshAttachedReceivers() {
        // A refresh that is still reinitializing receivers after sleep causes later ticks to be
        // skipped. The flag is set only on the sleep path.
        if (refreshing) {
            LOGGER.debug("*** refreshing ***");
            return;
        }
        boolean sleepDetected = false;
        long currentRefresh = System.currentTimeMillis();
        // Example: a last refresh at t=0 and a current one at t=15000 differ by 15000 ms, which is
        // over 14000, so sleep is assumed.
        if (currentRefresh - lastRefresh > SLEEP_DETECTION_PERIOD) {
            LOGGER.debug("*** sleep detected ***");
            refreshing = true;
            sleepDetected = true;
            try {
                // This gives devices time to come back after wake before they are listed.
                Thread.sleep(HID_DEVICE_WAIT);
            } catch (InterruptedException e) {
                LOGGER.debug("wait interrupted");
            }
        }
        // The timestamp is reset before the scan, so the time spent sleeping and scanning counts
        // toward the next gap check.
        lastRefresh = System.currentTimeMillis();
        // Get all valid Turning receiver hid devices
        try {
            HIDDeviceInfo[] hidDevices = getAllHidDevices();
            // This pause runs on every refresh, not only after sleep.
            Thread.sleep(HID_DEVICE_WAIT);
            // A null listing is treated as no devices. The removal below then drops every attached
            // receiver.
            if (hidDevices != null) {
                for (int i = 0; i < hidDevices.length; i++) {
                    filterTurningReceiver(hidDevices[i]);
                }
            }
            // Removal depends on receiverUids holding every uid seen in this scan, so it has to
            // run after the filter loop. The clear afterward leaves the list empty for the next
            // scan.
            removeAttachedReceivers();
            receiverUids.clear();
        } catch (IOException e) {
            // A listing failure fails the constructor's first scan; on the timer thread run()
            // logs it and the next tick scans again.
            throw new RuntimeException(HID_MANAGER_ERROR);
        } catch (InterruptedException e) {
            // Either failure skips the removal and the clear below, so receiverUids carries any
            // uids already added into the next scan.
            throw new RuntimeException(HID_MANAGER_ERROR);
        }
        if (sleepDetected) {
            // Reached only if the scan succeeded. If the scan threw, nothing is reinitialized on
            // this tick.
            LOGGER.warn("*** update receivers required ***");
            try {
                Thread.sleep(HID_DEVICE_WAIT);
                // Only receivers still attached after this scan are reinitialized.
                for (Receiver receiver : attachedReceivers.values()) {
                    ((HidReceiver) receiver).reinitializeReceiver();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(HID_MANAGER_ERROR);
            } finally {
                // The flag is cleared even if the wait is interrupted, so later refreshes are not
                // blocked forever.
                refreshing = false;
            }
        }
    }

    /**
     * Get all hid devices attached to the computer.
     *
     * @return HIDDeviceInfo[] array of hid devices attached
     * @throws InterruptedException
     * @throws IOException
     */
    private HIDDeviceInfo[] getAllHidDevices() throws InterruptedException, IOException {
        // Each attached receiver's semaphore is held while devices are listed, keeping receiver
        // I/O from overlapping the listing.
        List<Receiver> receivers = getAllReceivers();
        HIDDeviceInfo[] hidDevices;
        try {
            for (Receiver receiver : receivers) {
                HidReceiver hidReceiver = (HidReceiver) receiver;
                // Every attached receiver's semaphore is acquired before listing and released in
                // the finally, even when listDevices throws.
                hidReceiver.acquireHidSemaphore();
            }
            hidDevices = hidManager.listDevices();
        } finally {
            for (Receiver receiver : receivers) {
                HidReceiver hidReceiver = (HidReceiver) receiver;
                hidReceiver.releaseHidSemaphore();
            }
        }
        return hidDevices;
    }

    /**
     * Given a hid device, report only supported Turning receivers to receiver listener.
     *
     * @param hidDeviceInfo hid device info
     * @throws IOException
     */
    private void filterTurningReceiver(HIDDeviceInfo hidDeviceInfo) throws IOException {
        boolean added = false;
        String receiverId = null;
        Receiver receiver = null;
        // Each supported vendor and product id pair maps to one receiver class. A device that
        // matches none is ignored.
        if (isReceiverSupported(1240, 65199, hidDeviceInfo)) {
            receiverId = generateReceiverUid(hidDeviceInfo);
            // The uid is recorded even when the device is already attached, so
            // removeAttachedReceivers keeps it.
            receiverUids.add(receiverId);
            if (!attachedReceivers.containsKey(receiverId)) {
                // A null device adds nothing, but the uid is still recorded, and a later tick will
                // try to open the device again.
                HIDDevice hidDevice = hidDeviceInfo.open();
                if (hidDevice != null) {
                    // Each supported pair creates its own receiver class; the three branches
                    // differ only in the ids matched and the class built.
                    receiver = new HidReceiver02(hidDevice);
                    added = true;
                }
            }
        } else if (isReceiverSupported(10136, 2, hidDeviceInfo)) {
            receiverId = generateReceiverUid(hidDeviceInfo);
            receiverUids.add(receiverId);
            if (!attachedReceivers.containsKey(receiverId)) {
                HIDDevice hidDevice = hidDeviceInfo.open();
                if (hidDevice != null) {
                    receiver = new HidReceiver03(hidDevice);
                    added = true;
                }
            }
        } else if (isReceiverSupported(10136, 1, hidDeviceInfo)) {
            receiverId = generateReceiverUid(hidDeviceInfo);
            receiverUids.add(receiverId);
            if (!attachedReceivers.containsKey(receiverId)) {
                HIDDevice hidDevice = hidDeviceInfo.open();
                if (hidDevice != null) {
                    receiver = new HidReceiver04(hidDevice);
                    added = true;
                }
            }
        }

        // Receivers with an invalid license format are never stored, so they are rediscovered,
        // reopened and rejected on every tick.
        if ((added) && (!((HidReceiver) receiver).validateReceiverLicenseFormat())) {
            added = false;
            LOGGER.error("Receiver found does not contain a valid license format,"
                    + " it cannot be used by the SDK");
        }
        if (added) {
            ((HidReceiver) receiver).setLicense(license);
            // The listener is notified only after the receiver is stored, so getAllReceivers
            // already includes it inside the callback.
            attachedReceivers.put(receiverId, receiver);
            if (receiverListener != null) {
                receiverListener.receiverAdded(receiver);
            }
        }
    }

    /**
     * Remove attached receivers that are no longer attached.
     */
    private void removeAttachedReceivers() {
        // The keys are copied first, so entries can be removed while looping without a
        // ConcurrentModificationException.
        String[] receiverUidsArray = new String[attachedReceivers.size()];
        attachedReceivers.keySet().toArray(receiverUidsArray);
        for (String receiverUid : receiverUidsArray) {
            if (!receiverUids.contains(receiverUid)) {
                // The receiver is removed from the map before the listener is told, so
                // getAllReceivers no longer includes it inside the callback.
                Receiver receiver = attachedReceivers.remove(receiverUid);
                if (receiverListener != null) {
                    // The listener is told before the receiver is closed, so it can still query
                    // the receiver in receiverRemoved.
                    receiverListener.receiverRemoved(receiver);
                }
                ((HidReceiver) receiver).close();
            }
        }
    }

    /**
     * Check if the Hid receiver is supported.
     *
     * @param vid vendor id
     * @param pid product id
     * @param hidDeviceInfo hid device info
     * @return boolean flag indicating if the hid receiver is supported
     */
    protected boolean isReceiverSupported(int vid, int pid, HIDDeviceInfo hidDeviceInfo) {
        // Both ids must match. For example, vendor 10136 with product 2 matches only the second
        // pair in filterTurningReceiver.
        return vid == hidDeviceInfo.getVendor_id() && pid == hidDeviceInfo.getProduct_id();
    }

    /**
     * Generate a unique receiver id based on hidDeviceInfo attributes
     *
     * @param info hid device info
     * @return unique receiverId
     */
    private String generateReceiverUid(HIDDeviceInfo info) {
        StringBuilder builder = new StringBuilder();
        // The uid depends on the OS device path, so the same receiver plugged into another port
        // gets a different id. A null field is appended as the text "null".
        builder.append(info.getPath()).append(info.getManufacturer_string());
        builder.append(info.getVendor_id()).append(info.getProduct_id());
        // The SHA-256 hex digest is always 64 characters long, whatever the length of the path.
        return DigestUtils.sha256Hex(builder.toString());
    }

    /**
     * This class provides a timer task to refresh Turning receivers
     */
    private class RefreshReceiversTask extends TimerTask {

        @Override
        public void run() {
            try {
                refreshAttachedReceivers();
            } catch (RuntimeException e) {
                // An exception escaping run() would end the Timer, so one failed refresh is only
                // logged; the flag is cleared in case it failed after sleep was detected.
                refreshing = false;
                LOGGER.error(HID_MANAGER_ERROR, e);
            }
        }
    }

    /**
     * This throws ChannelCheckNotSupportedException when no attached receiver can run a channel
     * check. isChannelInUseSupported tells beforehand whether it would throw.
     */
    protected boolean isChannelInUse(int channel) {
        HidReceiver hidReceiver = getValidChannelCheckReceiver();
        if (hidReceiver == null) {
            throw new ChannelCheckNotSupportedException();
        }
        // A channel counts as in use if it is reported busy or is the checking receiver's own
        // channel.
        return hidReceiver.isChannelInUse(channel) || hidReceiver.getChannel() == channel;
    }

    protected boolean isChannelInUseSupported() {
        // Only the first capable receiver in map order is ever used for the check.
        return getValidChannelCheckReceiver() != null;
    }

    /**
     * This returns the first attached receiver able to run a channel check, or null if there is
     * none.
     */
    private HidReceiver getValidChannelCheckReceiver() {
        HidReceiver supportedReceiver = null;
        List<Receiver> receivers = getAllReceivers();
        for (Receiver receiver : receivers) {
            // This loop skips other Receiver types instead of casting them.
            if (!(receiver instanceof HidReceiver)) {
                continue;
            }
            HidReceiver hidReceiver = (HidReceiver) receiver;
            if (hidReceiver.isValidChannelCheckReceiver()) {
                supportedReceiver = (HidReceiver) receiver;
                break;
            }
        }
        return supportedReceiver;
    }
}
