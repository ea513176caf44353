/*
 * Drives a USB HID response-card receiver through queues and worker threads, leaving the
 * model-specific command bytes and reader tasks to subclasses. The constructor creates the queues
 * and pools, starts the raw reader, message creator, parsers, writer and listener tasks, then
 * sends lock and device-id requests and waits for a channel reply before setting the presentation
 * mode. Commands go through writeQueue to the writer task, while incoming events reach a single
 * listener thread through responseQueue. A fair one-permit semaphore serializes every device read
 * and write. Shutdown runs as a chain of latches: reader/writer done, then parsers stopped, then
 * response thread stopped, then close() may finish.
 */
package com.quatatec.responsecardsdk.internal;

import com.codeminders.hidapi.HIDDevice;
import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.presentation.PresentationListener;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.TrueFalse;
import com.quatatec.responsecardsdk.receiver.ChannelCheckNotSupportedException;
import com.quatatec.responsecardsdk.receiver.Receiver;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedListener;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedSetting;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the worker threads, the queues and the receiver state machine; subclasses only build
 * protocol messages and supply reader/parser tasks.
 */
abstract class HidReceiver implements Receiver, MessageProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(HidReceiver.class);

    /**
     * Used both as the number of parser tasks submitted and as the starting count of
     * readMessageParsersLatch, so the two always match.
     */
    private static final int READ_QUEUE_POOL_SIZE = 5;

    /**
     * Pause in milliseconds after queued commands, applied only when is02Receiver() returns true.
     */
    private static final int DEFAULT_WAIT_TIME_MILLIS = 10;

    /**
     * Longest wait in milliseconds for a channel-in-use reply; on timeout isChannelInUse returns
     * false.
     */
    private static final int CHANNEL_IN_USE_TIMEOUT = 2000;

    /**
     * Longest wait in milliseconds for the channel reply during startup or reinitialization; after
     * it, setup goes on with whatever channel value is held.
     */
    private static final int GET_CHANNEL_TIMEOUT = 6000;

    private static final int HID_DEVICE_CLOSE_WAIT_TIME_MILLIS = 200;

    /**
     * Runs the raw reader and the writer task; shut down when the state becomes DISCONNECTED.
     */
    private ExecutorService threadPool;

    /**
     * Single thread, so message creation from raw data happens one item at a time.
     */
    private ExecutorService createMessageThreadPool;

    /**
     * Runs the parser tasks; shut down on SHUTDOWN_READ_MESSAGE_PARSER_THREADS.
     */
    private ExecutorService parseMessageThreadPool;

    /**
     * Single thread, so listener events are delivered in queue order.
     */
    private ExecutorService responseThreadPool;

    protected WriteQueue writeQueue;

    protected BlockingQueue<ReadMessage> readQueue;

    protected BlockingQueue<byte[]> rawQueue;

    protected BlockingQueue<ListenerEvent> responseQueue;

    /**
     * Released by setChannelInternally; recreated on reinitialization because a CountDownLatch
     * cannot be reset.
     */
    private CountDownLatch setChannelLatch;

    private CountDownLatch readMessageParsersLatch;

    private CountDownLatch readWriteLatch;

    /**
     * Released by responseThreadTerminated; close() waits on it before writing its final messages.
     */
    private CountDownLatch closeLatch;

    /**
     * Replaced by each isChannelInUse call and released by setChannelInUse when the reply arrives.
     */
    private CountDownLatch channelInUseLatch;

    private final Semaphore hidSemaphore = new Semaphore(1, true);

    private License license;

    private String id;

    private HIDDevice hidDevice;

    private int channel;

    private String firmwareVersion;

    /**
     * Static, so one listener is shared by every receiver instance.
     */
    private static PresentationListener presentationListener;

    private static SelfPacedListener selfPacedListener;

    /**
     * Static setting attached to every self-paced event as it is queued.
     */
    private static SelfPacedSetting selfPacedSetting;

    protected Question question;

    private ReceiverState receiverState = ReceiverState.INITIALIZING;

    protected boolean participantMessageEnabled = false;

    protected boolean presenterCardEnabled = false;

    protected byte[] sessionId;

    protected byte[] qtSessionId;

    protected boolean channelInUse;

    /**
     * Remembered so reinitializePresentationLoginAndCustomId can restore it after a reconnect.
     */
    private boolean customIdEnabled = false;

    private boolean presentationLoginEnabled = false;

    abstract public String getModel();

    protected abstract CreateReadMessage getCreateReadMessage();

    protected abstract ReadMessageParser getReadMessageParser();

    protected abstract byte[] getDisableAllPresentationMessage();

    protected abstract byte[] getLockMessage();

    protected abstract byte[] getDeviceIdMessage();

    protected abstract byte[] getUnlockMessage(byte[] idBytes);

    protected abstract byte[] getFirmwareVersionMessage();

    protected abstract byte[] getChannelMessage();

    protected abstract byte[] getSetChannelMessage(int channel);

    protected abstract byte[] getPresentationModeMessage(byte questionMode, boolean startMode);

    protected abstract byte[] getStartPresentationMessage();

    protected abstract byte[] getStopPresentationMessage();

    protected abstract byte[] getEnableInvalidResponsesMessage();

    protected abstract byte[] getDisableInvalidResponsesMessage();

    protected abstract byte[] getEnableParticipantMessagesMessage();

    protected abstract byte[] getDisableParticipantMessagesMessage();

    protected abstract byte[] getEnableParticipantMessageXrMessage();

    protected abstract byte[] getDisableParticipantMessageXrMessage();

    protected abstract byte[] getEnablePresenterCardMessage();

    protected abstract byte[] getDisablePresenterCardMessage();

    protected abstract byte[] getEnablePresentationLoginMessage();

    protected abstract byte[] getDisablePresentationLoginMessage();

    protected abstract byte[] getEnableRequestCustomIdMessage();

    protected abstract byte[] getDisableRequestCustomIdMessage();

    protected abstract byte[] getStartSelfPacedLoginsMessage();

    protected abstract byte[] getStopSelfPacedLoginsMessage();

    protected abstract byte[] getStartSelfPacedQuestionsMessage();

    protected abstract byte[] getStopSelfPacedQuestionsMessage();

    protected abstract byte[] getChannelInUseMessage(int channelNum);

    protected abstract void setReceiverLicenseFormat(byte[] licenseValue);

    /**
     * Method for the subclasses to implement and set the valid receiver flag
     */
    protected abstract boolean validateReceiverLicenseFormat();

    abstract void setSeed(byte[] seed);

    abstract boolean isValidChannelCheckReceiver();

    /**
     * Order matters: threads must run before open() queues messages, and the device-id reply leads
     * through setId and unlock to the version and channel requests whose answer releases
     * waitForChannel.
     */
    protected HidReceiver(HIDDevice hidDevice) {
        this.hidDevice = hidDevice;

        initialize();
        open();
        waitForChannel();
        initializeReceiverMode();
        
        setReceiverState(ReceiverState.PRESENTATION_STOPPED);
    }
    
    /**
     * Rebuilds the device session on the existing threads and queues, then replays the state held
     * before. For SELF_PACED_QUESTION_STARTED, logins are started first because
     * startSelfPacedQuestions acts only from SELF_PACED_LOGIN_STARTED.
     */
    protected void reinitializeReceiver() {
        ReceiverState previousReceiverState = getReceiverState();

        setReceiverState(ReceiverState.INITIALIZING);

        // The previous latch is already at zero, so a fresh one is needed for waitForChannel to
        // block again.
        setChannelLatch = new CountDownLatch(1);

        open();
        waitForChannel();
        initializeReceiverMode();
        setReceiverState(ReceiverState.PRESENTATION_STOPPED);

        // And process according to previous state.
        switch (previousReceiverState) {
        case PRESENTATION_STARTED:
            // Login and custom-id settings are restored before the question modes are re-sent.
            reinitializePresentationLoginAndCustomId();
            startPresentation(question);
            break;
        case PRESENTATION_STOPPED:
            stopPresentation();
            break;
        case SELF_PACED_LOGIN_STARTED:
            startSelfPacedLogins();
            break;
        case SELF_PACED_QUESTION_STARTED:
            startSelfPacedLogins();
            startSelfPacedQuestions();
            break;
        case SELF_PACED_QUESTION_STOPPED:
            stopSelfPacedQuestions();
            break;
        case SELF_PACED_LOGIN_STOPPED:
            stopSelfPacedLogins();
            break;
        default:
            LOGGER.warn("Previous receiver state: " + previousReceiverState + ", unknown process to call.");
            break;
        }
    }

    /**
     * Re-sends whichever enable or disable message matches each flag; both paths also clear the
     * matching session id.
     */
    private void reinitializePresentationLoginAndCustomId() {
        if (presentationLoginEnabled) {
            enablePresentationLogin();
        } else {
            disablePresentationLogin();
        }
        
        if (customIdEnabled) {
            enableRequestCustomId();
        } else {
            disableRequestCustomId();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.quatatec.responsecardsdk.receiver.Receiver#getFirmwareVersion()
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    void setFirmwareVersion(String firmwareVersion) {
        LOGGER.info("FirmwareVersion: " + firmwareVersion);
        this.firmwareVersion = firmwareVersion;
    }

    /*
     * (non-Javadoc)
     * @see com.quatatec.responsecardsdk.receiver.Receiver#getId()
     */
    public String getId() {
        return id;
    }

    /**
     * Storing the id has a side effect: the unlock message is queued at once using the id's bytes.
     */
    void setId(String id) {
        LOGGER.info("Receiver ID: " + id);
        this.id = id.toUpperCase();

        unlock();
    }

    /*
     * (non-Javadoc)
     * @see com.quatatec.responsecardsdk.receiver.Receiver#getChannel()
     */
    public int getChannel() {
        return channel;
    }

    /*
     * (non-Javadoc)
     * @see com.quatatec.responsecardsdk.receiver.Receiver#setChannel(int)
     */
    public void setChannel(int channel) {
        // Valid channels are 1 to 82 inclusive; out-of-range values throw before anything is
        // queued.
        if (channel < 1 || channel > 82) {
            throw new IllegalArgumentException("Channel number must be between 1 and 82");
        }

        // Offer set channel message before setting channel value.
        writeQueue.offer(getSetChannelMessage(channel));

        // The field changes as soon as the message is queued, not when the device confirms it.
        this.channel = channel;
    }

    License getLicense() {
        return license;
    }

    void setLicense(License license) {
        this.license = license;
    }

    /**
     * Releases waitForChannel; extra calls are harmless because countDown on a zero latch does
     * nothing.
     */
    void setChannelInternally(int channel) {
        LOGGER.info("CHANNEL: " + channel);
        this.channel = channel;

        setChannelLatch.countDown();
    }

    boolean isQuestion() {
        return question != null;
    }

    ReceiverState getReceiverState() {
        return receiverState;
    }

    /**
     * Besides recording the state, three states shut down pools with shutdownNow, which interrupts
     * their running tasks.
     */
    void setReceiverState(ReceiverState receiverState) {
        this.receiverState = receiverState;

        switch (receiverState) {
        case SHUTDOWN_RESPONSE_QUEUE_THREAD:
            responseThreadPool.shutdownNow();
            break;
        case SHUTDOWN_READ_MESSAGE_PARSER_THREADS:
            parseMessageThreadPool.shutdownNow();
            break;
        case DISCONNECTED:
            threadPool.shutdownNow();
            createMessageThreadPool.shutdownNow();
            break;
        default:
            break;
        }
    }

    boolean isParticipantMessageEnabled() {
        return participantMessageEnabled;
    }

    boolean isPresenterCardEnabled() {
        return presenterCardEnabled;
    }

    protected byte[] getSessionId() {
        return sessionId;
    }

    protected byte[] getQtSessionId() {
        return qtSessionId;
    }

    /**
     * Setting DISCONNECTED stops the reader and writer pools, so the final disable-all and lock
     * messages go straight to the device instead of through writeQueue. closeLatch is awaited with
     * no timeout; the device is closed in finally even if a write fails.
     */
    void close() {
        setReceiverState(ReceiverState.DISCONNECTED);

        try {
            closeLatch.await();
            writeHidMessage(getDisableAllPresentationMessage());
            waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
            writeHidMessage(getLockMessage());
            waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);

            // Give the device time after the last message before closing it.
            Thread.sleep(HID_DEVICE_CLOSE_WAIT_TIME_MILLIS);
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                hidDevice.close();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Each call counts one finished parser; at zero ReadMessageParserLatchThread moves to the next
     * shutdown step.
     */
    synchronized void decrementReadMessageParserLatch() {
        readMessageParsersLatch.countDown();
    }

    /**
     * Each call counts one of three finished tasks; at zero ReadWriteLatchThread shuts down the
     * parser pool.
     */
    synchronized void decrementReadWriteLatch() {
        readWriteLatch.countDown();
    }

    Question getQuestion() {
        return question;
    }

    /**
     * Static and synchronized, so events from all receivers are sent one at a time under the class
     * lock.
     */
    static synchronized void sendListenerEvent(ListenerEvent listenerEvent) {
        listenerEvent.send();
    }

    private void initialize() {
        initializeQueues();
        initializeThreadPools();

        setChannelLatch = new CountDownLatch(1);

        startThreads();
    }

    /**
     * Lock is queued before the device-id request; the id reply reaches setId, which queues the
     * unlock.
     */
    private void open() {
        lock();
        writeQueue.offer(getDeviceIdMessage());
    }

    /**
     * Returns after at most 6000 ms even if no channel arrived; an interrupt is logged and the
     * flag restored.
     */
    private void waitForChannel() {
        try {
            setChannelLatch.await(GET_CHANNEL_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.debug(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    private void initializeThreadPools() {
        threadPool = Executors.newCachedThreadPool();
        createMessageThreadPool = Executors.newFixedThreadPool(1);
        parseMessageThreadPool = Executors.newCachedThreadPool();
        responseThreadPool = Executors.newFixedThreadPool(1);
    }

    private void initializeQueues() {
        writeQueue = new WriteQueue();
        readQueue = new LinkedBlockingQueue<ReadMessage>();
        rawQueue = new LinkedBlockingQueue<byte[]>();
        responseQueue = new LinkedBlockingQueue<ListenerEvent>();
    }

    /**
     * Each latch is created before its watcher thread starts, so the watcher never awaits an unset
     * field.
     */
    private void startThreads() {
        closeLatch = new CountDownLatch(1);
        readWriteLatch = new CountDownLatch(3);

        // Watcher threads are plain threads outside the pools, so shutdownNow on a pool does not
        // interrupt them.
        new ReadWriteLatchThread().start();

        threadPool.submit(new ReadRawMessages(rawQueue, this));
        createMessageThreadPool.submit(getCreateReadMessage());

        // Create countDownLatch and thread watching all read message parsers
        readMessageParsersLatch = new CountDownLatch(READ_QUEUE_POOL_SIZE);
        new ReadMessageParserLatchThread().start();

        // Create read message parser threads
        for (int i = 0; i < READ_QUEUE_POOL_SIZE; i++) {
            parseMessageThreadPool.submit(getReadMessageParser());
        }

        threadPool.submit(new WriteMessageRunnable(writeQueue, this));

        responseThreadPool.submit(new ListenerEventRunnable(this, responseQueue));
    }

    private void initializeReceiverMode() {
        // Disable all presentation modes, then start presentation
        writeQueue.offer(getDisableAllPresentationMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
        writeQueue.offer(getStartPresentationMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    private void lock() {
        writeQueue.offer(getLockMessage());
    }

    /**
     * Decodes the hex id into bytes for the unlock message, e.g. "0A1B" becomes {0x0A, 0x1B}. A
     * decode failure is logged and nothing is queued.
     */
    private void unlock() {
        try {
            writeQueue.offer(getUnlockMessage(Hex.decodeHex(id.toCharArray())));

            // 02 receivers request version and channel here after a short wait.
            if (is02Receiver()) {
                Thread.sleep(DEFAULT_WAIT_TIME_MILLIS);
                getVersionAndChannel();
            }
        } catch (DecoderException e) {
            LOGGER.error("Unable to decode hex device id to byte array. ID: " + id, e);
        } catch (InterruptedException e) {
            LOGGER.info(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An unlocked reply triggers the version and channel requests, whose channel answer releases
     * waitForChannel.
     */
    void lockEvent(boolean locked) {
        LOGGER.info("LOCKED: " + locked);

        if (!locked) {
            getVersionAndChannel();
        }
    }

    private void getVersionAndChannel() {
        writeQueue.offer(getFirmwareVersionMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
        writeQueue.offer(getChannelMessage());
    }

    /**
     * Subclasses that return true get pauses after commands and request version and channel from
     * unlock().
     */
    protected boolean is02Receiver() {
        return false;
    }

    void queueListenerEvent(ListenerEvent listenerEvent) {
        responseQueue.offer(listenerEvent);
    }

    /**
     * The current static setting is copied onto the event when it is queued, not when it is
     * delivered.
     */
    void queueSelfPacedEvent(SelfPacedEvent selfPacedEvent) {
        selfPacedEvent.setSelfPacedSetting(selfPacedSetting);
        responseQueue.offer(selfPacedEvent);
    }

    void queueWriteMessage(byte[] message) {
        writeQueue.offer(message);
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    /**
     * Lets close() continue, then resets the state.
     */
    void responseThreadTerminated() {
        closeLatch.countDown();
        setReceiverState(ReceiverState.PRESENTATION_STOPPED);
    }

    /**
     * Sends one enable message per question mode, then enables invalid responses for
     * SingleResponseMultipleChoice and TrueFalse questions.
     */
    void startPresentation(Question question) {
        receiverState = ReceiverState.PRESENTATION_STARTED;
        this.question = question;
        setQuestionModes(true);

        if (isEnableInvalidResponses()) {
            writeQueue.offer(getEnableInvalidResponsesMessage());
            waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
        }
    }

    void stopPresentation() {
        // Guard makes repeated stop calls send nothing once stopped.
        if (receiverState != ReceiverState.PRESENTATION_STOPPED) {
            setReceiverState(ReceiverState.PRESENTATION_STOPPED);

            setQuestionModes(false);

            if (isEnableInvalidResponses()) {
                writeQueue.offer(getDisableInvalidResponsesMessage());
                waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
            }
        }
    }

    /**
     * A null question sends nothing; a question with two modes sends two messages, with a pause
     * after each on 02 receivers.
     */
    private void setQuestionModes(boolean startMode) {
        if (question != null) {
            byte[] questionModes = question.getModes();

            for (byte mode : questionModes) {
                writeQueue.offer(getPresentationModeMessage(mode, startMode));
                waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
            }
        }
    }

    static void setPresentationListener(PresentationListener presentationListener) {
        HidReceiver.presentationListener = presentationListener;
    }

    static PresentationListener getPresentationListener() {
        return presentationListener;
    }

    void startSelfPacedLogins() {
        setReceiverState(ReceiverState.SELF_PACED_LOGIN_STARTED);

        writeQueue.offer(getStartSelfPacedLoginsMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    /**
     * From any state other than SELF_PACED_LOGIN_STARTED this call does nothing.
     */
    void startSelfPacedQuestions() {
        if (receiverState == ReceiverState.SELF_PACED_LOGIN_STARTED) {
            setReceiverState(ReceiverState.SELF_PACED_QUESTION_STARTED);

            writeQueue.offer(getStartSelfPacedQuestionsMessage());
            waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
        }
    }

    void stopSelfPacedQuestions() {
        // Passes through SELF_PACED_QUESTION_STOPPED and ends in SELF_PACED_LOGIN_STARTED, so
        // logins stay active after questions stop.
        setReceiverState(ReceiverState.SELF_PACED_QUESTION_STOPPED);

        writeQueue.offer(getStopSelfPacedQuestionsMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
        setReceiverState(ReceiverState.SELF_PACED_LOGIN_STARTED);
    }

    void stopSelfPacedLogins() {
        // Guard keeps repeated calls from resending the stop message.
        if (receiverState != ReceiverState.SELF_PACED_LOGIN_STOPPED) {
            setReceiverState(ReceiverState.SELF_PACED_LOGIN_STOPPED);

            writeQueue.offer(getStopSelfPacedLoginsMessage());
            waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
        }
    }

    static void setSelfPacedListener(SelfPacedListener selfPacedListener) {
        HidReceiver.selfPacedListener = selfPacedListener;
    }

    static SelfPacedListener getSelfPacedListener() {
        return selfPacedListener;
    }

    static void setSelfPacedSetting(SelfPacedSetting selfPacedSetting) {
        HidReceiver.selfPacedSetting = selfPacedSetting;
    }

    void enableParticipantMessages() {
        participantMessageEnabled = true;
        writeQueue.offer(getEnableParticipantMessagesMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);

        writeQueue.offer(getEnableParticipantMessageXrMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);

        // Re-send enable invalid responses for questions that use it
        if (isEnableInvalidResponses()) {
            writeQueue.offer(getEnableInvalidResponsesMessage());
            waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
        }
    }

    void disableParticipantMessages() {
        participantMessageEnabled = false;
        writeQueue.offer(getDisableParticipantMessagesMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);

        writeQueue.offer(getDisableParticipantMessageXrMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);

        // Re-send enable invalid responses for questions that use it
        if (isEnableInvalidResponses()) {
            writeQueue.offer(getEnableInvalidResponsesMessage());
            waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
        }
    }

    void enablePresenterCard() {
        presenterCardEnabled = true;
        writeQueue.offer(getEnablePresenterCardMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    void disablePresenterCard() {
        presenterCardEnabled = false;
        writeQueue.offer(getDisablePresenterCardMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    /**
     * Also clears the shared device login status and the session id, so logins from an earlier
     * session do not carry over.
     */
    void enablePresentationLogin() {
        presentationLoginEnabled = true;
        sessionId = null;
        PresentationLoginEvent.getDeviceLoginStatus().clear();
        writeQueue.offer(getEnablePresentationLoginMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    void disablePresentationLogin() {
        presentationLoginEnabled = false;
        sessionId = null;
        writeQueue.offer(getDisablePresentationLoginMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    /**
     * Clears qtSessionId so a new id is taken from the next replies.
     */
    void enableRequestCustomId() {
        customIdEnabled = true;
        qtSessionId = null;
        writeQueue.offer(getEnableRequestCustomIdMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    void disableRequestCustomId() {
        customIdEnabled = false;
        qtSessionId = null;
        writeQueue.offer(getDisableRequestCustomIdMessage());
        waitIfRequired(DEFAULT_WAIT_TIME_MILLIS);
    }

    /**
     * Records the reply and releases the latch that isChannelInUse is waiting on.
     */
    void setChannelInUse(boolean channelInUse) {
        this.channelInUse = channelInUse;
        channelInUseLatch.countDown();
    }

    /**
     * Throws ChannelCheckNotSupportedException when the receiver cannot check channels. The result
     * is reset to false and a fresh latch made before the request, so a timeout (2000 ms) or
     * interrupt yields false.
     */
    boolean isChannelInUse(int channelNum) {
        if (!isValidChannelCheckReceiver()) {
            throw new ChannelCheckNotSupportedException();
        }

        channelInUse = false;
        channelInUseLatch = new CountDownLatch(1);

        writeQueue.offer(getChannelInUseMessage(channelNum));

        try {
            channelInUseLatch.await(CHANNEL_IN_USE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return channelInUse;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCurrentChannelInUse() {
        return isChannelInUse(channel);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isChannelInUseSupported() {
        return isValidChannelCheckReceiver();
    }

    /**
     * Sleeps only for 02 receivers; others return at once. An interrupt ends the pause early and
     * restores the flag.
     */
    private void waitIfRequired(int millis) {
        if (is02Receiver()) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                LOGGER.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * True only for a non-null SingleResponseMultipleChoice or TrueFalse question.
     */
    private boolean isEnableInvalidResponses() {
        return question != null
                && (question instanceof SingleResponseMultipleChoice || question instanceof TrueFalse);
    }

    /**
     * Waits until all parser tasks have counted down, or until interrupted, then shuts down the
     * response thread.
     */
    private class ReadMessageParserLatchThread extends Thread {

        @Override
        public void run() {
            try {
                readMessageParsersLatch.await();
            } catch (InterruptedException e) {
                LOGGER.debug(e.getMessage(), e);
            }

            setReceiverState(ReceiverState.SHUTDOWN_RESPONSE_QUEUE_THREAD);
        }
    }

    /**
     * Holds the semaphore for the whole blocking read, up to the timeout, so writes wait until it
     * ends. Returns the number of bytes read into message.
     */
    int readHidMessage(byte[] message, int timeout) throws IOException, InterruptedException {
        int readSize = 0;

        acquireHidSemaphore();

        try {
            hidDevice.enableBlocking();
            readSize = hidDevice.readTimeout(message, timeout);
        } finally {
            releaseHidSemaphore();
        }

        return readSize;
    }

    /**
     * Shares the semaphore with reads, so a write never overlaps a read on the device.
     */
    void writeHidMessage(byte[] message) throws IOException, InterruptedException {
        acquireHidSemaphore();

        try {
            hidDevice.write(message);
        } finally {
            releaseHidSemaphore();
        }
    }

    /**
     * Exposed so callers can hold the device across several operations; each acquire needs a
     * matching release.
     */
    void acquireHidSemaphore() throws InterruptedException {
        hidSemaphore.acquire();
    }

    void releaseHidSemaphore() {
        hidSemaphore.release();
    }

    /**
     * Waits for the three reader/writer countdowns, then triggers the parser pool shutdown, the
     * next link in the shutdown chain.
     */
    private class ReadWriteLatchThread extends Thread {

        @Override
        public void run() {
            try {
                readWriteLatch.await();
            } catch (InterruptedException e) {
                LOGGER.debug(e.getMessage(), e);
            }

            setReceiverState(ReceiverState.SHUTDOWN_READ_MESSAGE_PARSER_THREADS);
        }
    }
}
