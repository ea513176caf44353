/*
 * Names the string constants of the message protocol: actions, which go before '=', command names,
 * which go after it, and error texts. ServiceC3Tools matches actions exactly but commands ignoring
 * case.
 */
package com.tellato.c3pollingsupport;

public class Vocabulary {
	public static final String ACTION_REQUEST = "request";
	public static final String ACTION_REPLY = "reply";
	
	public static final String CMD_VALIDATELICENSE = "validateLicense";
	public static final String CMD_STARTPOLL = "StartPoll";
	public static final String CMD_STOPPOLL = "stopPoll";
	public static final String CMD_LISTRECEIVERS = "listReceivers";
	public static final String CMD_SETRECEIVERCHANNEL = "setReceiverChannel";
	public static final String CMD_EXIT = "exit";
		
	public static final String CMD_RESPONSE = "response";
	
	/**
	 * Events are sent without a request, for example the delayed state and version messages to a
	 * new connection.
	 */
	public static final String ACTION_EVENT = "event";
	public static final String CMD_STATECHANGE = "stateChange";
	public static final String CMD_VERSIONINFO = "versionInfo";
	
	// ERROR STRINGS -----
	public static final String ERROR_INVALIDPARAMS = "InvalidParams";
	public static final String ERROR_PROP_NOTFOUND = "PropNotFound";
	public static final String ERROR_ADAPTER_NOTFOUND = "AdapterNotFound";
	

}
