/*
 * Console test that gets a licensed receiver manager, lists the attached receivers and runs a
 * presentation that polls numeric single-response multiple-choice answers on them. main creates
 * the instance, calls start, then reads standard input until 'x' or end of input, refreshing the
 * receiver list along the way; close then stops the presentation and releases the manager.
 * Receiver events rebuild or stop the poll, and responses, participant messages and presenter card
 * commands are printed. The fields recs and pres are shared by start, process and the listener
 * methods.
 */
package tests;

import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.presentation.Presentation;
import com.quatatec.responsecardsdk.presentation.PresentationListener;
import com.quatatec.responsecardsdk.presentation.PresentationQuestionMissingException;
import com.quatatec.responsecardsdk.presentation.PresentationSettingBuilder;
import com.quatatec.responsecardsdk.presentation.PresentationSettingMissingException;
import com.quatatec.responsecardsdk.question.MultipleChoiceType;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.receiver.Receiver;
import com.quatatec.responsecardsdk.receiver.ReceiverListener;
import com.quatatec.responsecardsdk.receiver.ReceiverManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class TP3SimpleTest implements ReceiverListener, PresentationListener, Thread.UncaughtExceptionHandler {

	private static final String VERSION = "004";

	private ReceiverManager receiverMan;
	private PresentationSettingBuilder psb;
	private Presentation pres;
	private List<Receiver> recs;

	private String defLicenseSalt = "LICENSE_SALT_PLACEHOLDER";
	private String defLicenseName = "LICENSE_NAME_PLACEHOLDER";
	private String defLicenseChecksum = "LICENSE_CHECKSUM_PLACEHOLDER";


	public static void main(String[] args) {
		TP3SimpleTest ro = new TP3SimpleTest();
		ro.start();
		int x;
		InputStreamReader inp = new InputStreamReader(System.in);
		BufferedReader br = new BufferedReader(inp);
		// Starts at 1000 ms after the epoch, which the current time already exceeds, so the first
		// character read triggers process at once.
		long nextTry = 1000L;
		try {
			while (true) {
				// read() blocks until a character arrives, so the receiver list is refreshed only
				// after input, at most once every 500 ms; end of input returns -1 and ends the
				// loop like 'x'.
				x = br.read();
				if (x == 'x' || x == -1)
					break;

				if (System.currentTimeMillis() > nextTry) {
					ro.process();
					nextTry = System.currentTimeMillis() + 500;
				}
			}
		} catch (IOException e1) {
			// Stop reading input
		}
		// Runs after 'x', end of input or a read error, so the presentation and manager are
		// released on each of these exits.
		ro.close();
		System.out.println("User ended test...exiting");
		// System.exit ends the JVM even if other threads are still running.
		System.exit(0);
	}

	public TP3SimpleTest() {
		System.out.println("** TP3SimpleTest - Simplest test case");
		System.out.println("**   Version=" + VERSION);
		System.out.println("**   TurningPoint Java SDK 3.1.1.46");
		System.out.println("**   ");
		System.out.println("");
		System.out.println("Context:");
		System.out.println("  OS: " + System.getProperty("os.name") + " (" + System.getProperty("os.version") + ")");
		System.out.println("  ARCH:  " + System.getProperty("os.arch"));
		System.out.println("  JAVA: " + System.getProperty("java.version"));
		System.out.println("  JAVA Location: " + System.getProperty("java.home"));
		System.out.println("  VM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
		System.out.println("  CurDir: " + System.getProperty("user.dir"));
		System.out.println("");
	}
	
	/**
	 * Stops the presentation before closing the manager singleton.
	 */
	public void close() {
		if (pres != null)
			pres.stop();
		ReceiverManager.closeInstance();
	}

	public void start() {
		// listReceivers and startPoll both dereference receiverMan, so they are skipped when no
		// manager was obtained.
		if (!getReceiverMan())
			return;
		listReceivers();
		if (!startPoll())
			return;
	}

	public void process() {
		listReceivers();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		System.out.println("UNCAUGHT");
	}

	//
	// -------- Main methods to setup and control --------
	//
	public boolean getReceiverMan() {
		System.out.println(">getReceiverMan");
		try {
			License l = new License(defLicenseSalt, defLicenseName, defLicenseChecksum);
			receiverMan = ReceiverManager.getInstance(l);
			if (receiverMan != null) {
				System.out.println("  +ReceiverManager ready");
				receiverMan.setReceiverListener(this);
				System.out.println("  +ReceiverListener set");
				return true;
			} else {
				System.out.println("  !Failed");
			}
		} catch (Exception e) {
			System.out.println("  !Exception: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Replaces recs with the current receiver list. A null receiverMan throws inside the try, so
	 * this returns false instead of failing.
	 */
	private boolean listReceivers() {
		System.out.println(">listReceivers");
		try {
			recs = receiverMan.getAllReceivers();
			for (Receiver r: recs) {
				System.out.println("  +Receiver=" + r.getModel() + ";" + r.getId() + ";" + r.getChannel() + ";" + r.getFirmwareVersion());
			}
			return true;
		} catch (Exception e) {
			System.out.println("  !Exception=" + e.getMessage());
		}
		return false;
	}
	
	private boolean startPoll() {
		System.out.println(">startPoll");
		try {
			recs = receiverMan.getAllReceivers();

			// A poll needs at least one receiver; with none, no presentation is created and the
			// previous one keeps running.
			if (recs == null || recs.size() == 0) {
				System.out.println("  !No receiver");
				return false;
			}
			// Stops any earlier presentation so a repeated start, such as from receiverAdded, does
			// not leave two running.
			stopPoll();
			pres = new Presentation();
			System.out.println("  +Presentation created");
			
			psb = new PresentationSettingBuilder();
			System.out.println("  +PresentationSettingBuilder created");
			
			psb.setReceivers(recs);
			System.out.println("  +PresentationSettingBuilder setReceivers");

			psb.setPresentationListener(this);
			System.out.println("  +PresentationListener set");
			
			// The builder is built only after receivers and listener are set, and is passed to the
			// presentation before the question is set and start is called; a missing setting or
			// question surfaces as its own exception below.
			psb.build();
			System.out.println("  +PresentationSettingBuilder build");
			
			pres.setPresentationSetting(psb);
			System.out.println("  +PresentationSettingBuilder set");
			pres.enableParticipantMessages();

			pres.setQuestion(new SingleResponseMultipleChoice(MultipleChoiceType.NUMERIC));
			pres.start();
			
			System.out.println("  +Presentation started");
			
			
			return true;
			
		} catch (PresentationSettingMissingException psme) {
			System.out.println("  !Settings missing");
		} catch (PresentationQuestionMissingException pqme) {
			System.out.println("  !Question missing");
		} catch (NullPointerException npe) {
			// A null receiverMan also ends up here.
			System.out.println("  !No Receiver");
		} catch (Exception e) {
			System.out.println("  !Exception=" + e.getMessage());
		}
		return false;
	}

	public void stopPoll() {
		if (pres != null)
			pres.stop();
		// Clearing pres keeps close from stopping the same presentation again.
		pres = null;
	}

	//
	// -------- Receiver Listener methods --------
	//
	@Override
	public void receiverAdded(Receiver r) {
		System.out.println(":ReceiverAdded=" + r.getModel() + ";" + r.getId() + ";" + r.getChannel() + ";" + r.getFirmwareVersion());
		// Rebuilds the poll over all receivers, including the new one.
		startPoll();
	}

	@Override
	public void receiverRemoved(Receiver r) {
		System.out.println(":ReceiverRemoved=" + r.getModel() + ";" + r.getId() + ";" + r.getChannel() + ";" + r.getFirmwareVersion());
		// Stops the poll for every remaining receiver, and nothing restarts it until another
		// receiver is added.
		stopPoll();
	}

	@Override
	public void responseReceivedEvent(Response r) {
		System.out.println(":ResponseReceived=" + r.getResponse() + ";" + r.getDevice().getId());
	}

	//
	// -------- Feature: Participant Message
	//
	@Override
	public boolean isValidParticipantLogin(Device device, Participant participant) {
		// Rejects every participant login.
		return false;
	}

	@Override
	public void participantMessageReceivedEvent(Device dev, String m) {
		System.out.println(":participatnMessageReceived=" + dev.getId() + " " + m);
	}

	@Override
	public void presenterCardCommandReceivedEvent(Device dev, PresenterCardCommand cc) {
		System.out.println(":presenterCardCommandReceived=" + dev.getId() + " " + cc.toString());
	}
	
}
