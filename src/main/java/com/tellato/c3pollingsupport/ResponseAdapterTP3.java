/*
 * Adapts a response-card SDK to the ResponseAdapter interface. start obtains the receiver manager
 * with the built-in license, then opens a numeric single-answer presentation over every receiver
 * found, and SDK callbacks forward each response or participant message to the listener as a
 * "name;text;deviceId" string. State is a string guarded by stateLock, and each real change is
 * announced once as a "name;State;value" event; error holds the latest failure text and is cleared
 * when most operations begin. Receiver data is available only after start, because receiverMan
 * stays null until getReceiverMan succeeds.
 */
package com.tellato.c3pollingsupport;

import com.valrevia.common.CdcwFormat;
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

import java.util.List;

/**
 * The instance registers itself as the receiver listener in getReceiverMan and as the presentation
 * listener in startPoll, so the callbacks at the end of the class drive restarts and forwarding.
 */
public class ResponseAdapterTP3 implements ResponseAdapter, ReceiverListener, PresentationListener
{
	private static final String NAME = "TurningPoint3";
	private static final String DESCR = "TurningPoint ResponseAdapter (SDK3.7.0.14)";
	private static final String VERSION = "1.4 001";
	/**
	 * Must not be null, since setState and every logging path call it unconditionally.
	 */
	private ResponseAdapterListener adapterListener;
	
	/**
	 * Read and written under stateLock by getState and setState; stopPoll reads it directly.
	 */
	private String state;
	private Object stateLock;
	/**
	 * Null means no error; appendStats then omits its Error line.
	 */
	private String error;
	
	private String lastResponse;
	private String lastMessage;
	
	private ReceiverManager receiverMan;
	private PresentationSettingBuilder psb;
	private Presentation pres;
	/**
	 * Refreshed from the manager by listReceivers, startPoll and setReceiverChannel, so the index
	 * used by SetChannelByIndex follows the same order as the lines from listReceivers.
	 */
	private List<Receiver> recs;
	
	/**
	 * These four values form the License passed to ReceiverManager.getInstance; the type string
	 * becomes its feature set.
	 */
	private String defLicenseType = "1";
	private String defLicenseSalt = "LICENSE_SALT_PLACEHOLDER";
	private String defLicenseName = "LICENSE_NAME_PLACEHOLDER";
	private String defLicenseChecksum = "LICENSE_CHECKSUM_PLACEHOLDER";
	
	private static final String STATE_STARTING = "Starting";
	private static final String STATE_RUNNING = "Running";
	private static final String STATE_NORECEIVER = "NoReceiver";
	private static final String STATE_FAILED = "Failed";
	private static final String STATE_STOPPED = "Stopped";
	
	private static final String ERROR_MISSINGPARAMS = "MissingParams";
	private static final String ERROR_INVALIDACTION = "InvalidAction";
	private static final String ERROR_INVALIDPARAMS = "InvalidParams";
	private static final String ERROR_NORECEIVERS = "NoReceivers";
	private static final String ERROR_FAILED = "Failed";
	
	private static final String ACTION_LISTRECEIVERS = "ListReceivers";
	private static final String ACTION_SETCHANNELBYINDEX = "SetChannelByIndex";
	
	private static final String EVENT_STATE = "State";
	private static final String EVENT_RECEIVERADDED = "ReceiverAdded";
	private static final String EVENT_RECEIVERREMOVED = "ReceiverRemoved";
	
	public ResponseAdapterTP3(ResponseAdapterListener ral)
	{
		adapterListener = ral;
		stateLock = new Object();
		state = STATE_STARTING;
	}
	
	@Override public String getName() { return NAME; }
	@Override public String getDescription() { return DESCR; }
	
	@Override
	public boolean setup()
	{
		return true;
	}
	
	@Override
	public boolean teardown()
	{
		if(pres != null)
			pres.stop();
		// Closes the shared manager instance even if start never ran.
		ReceiverManager.closeInstance();
		return true;
	}
	
	@Override
	public boolean start()
	{
		// Only a missing manager makes start fail; if startPoll finds no receivers or throws,
		// start still returns true and the outcome shows only in state.
		if(!getReceiverMan()){
			return false;}
		listReceivers();
		startPoll();
		return true;
	}
	
	@Override
	public boolean stop()
	{
		return stopPoll();
	}
	
	@Override
	public String getVersion()
	{
		return VERSION;
	}
	
	@Override
	public String getInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(NAME).append("\n");
		sb.append(DESCR).append("\n");
		sb.append(VERSION).append("\n");
		sb.append(getState()).append("\n");
		// listReceivers clears error as a side effect and yields "Receivers=null" without a
		// manager.
		sb.append(String.format("Receivers=%s", listReceivers())).append("\n");
		return sb.toString();
	}
	
	@Override
	public boolean appendStats(StringBuilder sb)
	{
		sb.append(NAME).append("\n");
		sb.append("Version").append("\t").append(VERSION).append("\n");
		sb.append("Description").append("\t").append(DESCR).append("\n");
		sb.append("State").append("\t").append(getState()).append("\n");
		// Read before listReceivers runs below, because that call clears error.
		if(error != null)
			sb.append("Error").append("\t").append(getError()).append("\n");
		String lr = listReceivers();
		if(lr == null){ lr = "None"; }
		// Joins receiver lines with " | ", e.g. "M;1;41\nM;2;42\n" becomes "M;1;41 | M;2;42";
		// split drops the trailing empty piece, and an empty list gives an empty field.
		String[] rarr = lr.split("\n");
		String rds = "";
		for(String r : rarr)
		{
			if(rds.length() > 1){
				rds += " | "; }
			rds += r;
		}
		sb.append("Receivers").append("\t").append(rds).append("\n");
		// Null values are replaced with "" in the fields themselves, not just for this output.
		if(lastResponse == null){ lastResponse = ""; }
		sb.append("Response").append("\t").append(lastResponse).append("\n");
		if(lastMessage == null){ lastMessage = ""; }
		sb.append("Message").append("\t").append(lastMessage).append("\n");
		return true;
	}
	
	@Override
	public String action(String prop, StringBuilder sb)
	{
		// Clearing first means getError after an action reflects only this call; a null return
		// means success, otherwise an error code.
		clearError();
		if(prop == null)
			return null;
		
		// The first field names the action, e.g. "SetChannelByIndex;0;41" sets channel 41 on the
		// first receiver; an empty prop yields one empty field and InvalidAction.
		String[] props = prop.split(";");
		
		if(props[0].equals(ACTION_LISTRECEIVERS))
		{
			sb.append(listReceivers());
			return null;
		}
		
		if(props[0].equals(ACTION_SETCHANNELBYINDEX))
		{
			if(props.length < 3)
				return ERROR_MISSINGPARAMS;
			return setReceiverChannel(props[1], props[2]);
		}
		
		return ERROR_INVALIDACTION;
	}
	
	@Override
	public String getState()
	{
		String ss = null;
		synchronized(stateLock)
		{
			ss = state;
		}
		return ss;
	}
	
	@Override
	public String getError()
	{
		return error;
	}
	
	private void clearError()
	{
		error = null;
	}
	
	private void setError(String err)
	{
		error = err;
	}
	
	private void setState(String st)
	{
		String ns = null;
		synchronized(stateLock)
		{
			// An event fires only on an actual change, and the listener is called after the lock
			// is released.
			if(!state.equals(st))
			{
				state = st;
				ns = state;
			}
		}
		if(ns != null)
			adapterListener.adapterEvent(String.format("%s;%s;%s", NAME, EVENT_STATE, ns));
	}
	
	public boolean getReceiverMan()
	{
		adapterListener.logInfoEvent(NAME, "getReceiverMan");
		try
		{
			License l = new License(defLicenseSalt, defLicenseName, defLicenseChecksum);
			l.setFeatureSet(defLicenseType);
			receiverMan = ReceiverManager.getInstance(l);
			
			if(receiverMan != null)
			{
				adapterListener.logInfoEvent(NAME, "ReceiverManager ready");
				// Registers for receiverAdded and receiverRemoved callbacks.
				receiverMan.setReceiverListener(this);
				adapterListener.logInfoEvent(NAME, "ReceiverListener set");
				return true;
			}
			adapterListener.logErrorEvent(NAME, "getReceiverMan Failed");
		}
		catch(Exception e)
		{
			// An exception sets Failed with its message, whereas a null manager only logs and
			// leaves state unchanged.
			setState(STATE_FAILED);
			setError(e.getMessage());
			adapterListener.logErrorEvent(NAME, String.format("getReceiverMan=%s", e.getMessage()));
		}
		return false;
	}
	
	/**
	 * Builds one "model;id;channel" line per receiver. An empty list gives an empty string. On
	 * failure, or with no receiver manager (keeping its error), it returns null, which callers
	 * must handle.
	 */
	private String listReceivers()
	{
		if(receiverMan == null)
			return null;
		clearError();
		try
		{
			recs = receiverMan.getAllReceivers();
			StringBuilder sb = new StringBuilder();
			for(Receiver r : recs)
			{
				sb.append(r.getModel()).append(";").
				   append(r.getId()).append(";").
				   append(r.getChannel()).append("\n");
			}
			return sb.toString();
		}
		catch(Exception e)
		{
			setError(e.getMessage());
			adapterListener.logErrorEvent(NAME, String.format("listReceivers=%s", e.getMessage()));
		}
		return null;
	}
	
	private boolean startPoll()
	{
		clearError();
		try
		{
			recs = receiverMan.getAllReceivers();
			// With no receivers no presentation is built and state becomes NoReceiver.
			if(recs == null || recs.size() == 0){
				setState(STATE_NORECEIVER);
				return false;
			}
			// Stops any earlier presentation so only one runs; receiverAdded relies on this to
			// restart over the new receiver list.
			if(pres != null){
				pres.stop();
				pres = null;
			}
			pres = new Presentation();
			psb = new PresentationSettingBuilder();
			psb.setReceivers(recs);
			psb.setPresentationListener(this);
			// Settings are built before being assigned and the question is set before start; a
			// missing one raises the exceptions caught below.
			psb.build();
			pres.setPresentationSetting(psb);
			pres.enableParticipantMessages();
			pres.setQuestion(new SingleResponseMultipleChoice(MultipleChoiceType.NUMERIC));
			pres.start();
			setState(STATE_RUNNING);
			return true;
		}
		catch(PresentationSettingMissingException psme){
			setError("Settings missing");
			setState(STATE_FAILED);
			adapterListener.logErrorEvent(NAME, "startPresentation=Settings missing"); }
		catch(PresentationQuestionMissingException pqme){
			setError("Question missing");
			setState(STATE_FAILED);
			adapterListener.logErrorEvent(NAME, "startPresentation=Question missing"); }
		catch(NullPointerException npe){
			setState(STATE_NORECEIVER); }
		catch(Exception e){
			setError(e.getMessage());
			setState(STATE_FAILED);
			adapterListener.logErrorEvent(NAME, String.format("startPresentation=%s", e.getMessage())); }
		
		return false;
	}
	
	private boolean stopPoll()
	{
		clearError();
		try
		{
			// Outside Running, or with no presentation, nothing changes and the call still
			// succeeds.
			if(pres != null && state.equals(STATE_RUNNING))
			{
				pres.stop();
				setState(STATE_STOPPED);
				adapterListener.logInfoEvent(NAME, "Presentation stopped");
			}
			return true;
		}
		catch(Exception e)
		{
			setError(e.getMessage());
			setState(STATE_FAILED);
			adapterListener.logErrorEvent(NAME, String.format("startPresentation=%s", e.getMessage()));
			return false;
		}
	}
	
	private String setReceiverChannel(String indexS, String chS)
	{
		int index = CdcwFormat.intFromString(indexS, -1);
		int ch = CdcwFormat.intFromString(chS, -1);
		// Any value below 0, including the -1 default from parsing, gives InvalidParams.
		if(index < 0 || ch < 0)
			return ERROR_INVALIDPARAMS;
		recs = receiverMan == null ? null : receiverMan.getAllReceivers();
		if(recs == null)
			return ERROR_NORECEIVERS;
		// Indices are zero-based: with two receivers, index 2 gives InvalidParams.
		if(index >= recs.size())
			return ERROR_INVALIDPARAMS;
		try
		{
			recs.get(index).setChannel(ch);
			return null;
		}
		catch(Exception e)
		{
			// A failed setChannel is logged but leaves error unset.
			adapterListener.logErrorEvent(NAME, String.format("setReceiverChannel=%s", e.getMessage()));
		}
		return ERROR_FAILED;
	}
	
	@Override
	public void receiverAdded(Receiver r) {
		// Rebuilds the presentation so it covers every receiver now attached.
		startPoll();
		adapterListener.adapterEvent(String.format("%s;%s;%s", NAME, EVENT_RECEIVERADDED, r.getId()));
	}

	@Override
	public void receiverRemoved(Receiver r) {
		stopPoll();
		// State becomes NoReceiver after any removal, even if other receivers remain.
		setState(STATE_NORECEIVER);
		adapterListener.adapterEvent(String.format("%s;%s;%s", NAME, EVENT_RECEIVERREMOVED, r.getId()));
	}

	@Override
	public void presenterCardCommandReceivedEvent(Device dev, PresenterCardCommand command) {
	}

	@Override
	public boolean isValidParticipantLogin(Device dev, Participant participant) {
		// Every participant login is rejected.
		return false;
	}

	/**
	 * Forwarded as "name;message;deviceId", each ';' in the message sent as ',' so the device id
	 * stays the third field. The last message is kept for appendStats.
	 */
	@Override
	public void participantMessageReceivedEvent(Device dev, String m) {
		adapterListener.responseEvent(String.format("%s;%s;%s", NAME, m.replace(';', ','), dev.getId()));
		lastMessage = String.format("%s | %s", m, dev.getId());
	}

	@Override
	public void responseReceivedEvent(Response r)
	{
		// Unlike participant messages, the response text is sent without replacing ';', so it may
		// add fields to the string.
		adapterListener.responseEvent(String.format("%s;%s;%s", NAME, r.getResponse(), r.getDevice().getId()));
		lastResponse = String.format("%s | %s", r.getResponse(), r.getDevice().getId());
	}
}
