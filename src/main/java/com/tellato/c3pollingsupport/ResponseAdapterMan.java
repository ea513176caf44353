/*
 * Keeps response adapters in a Hashtable keyed by getName() and forwards calls to them: stop on
 * close or unregister, teardown on cleanup, plus stats, versions, state queries and actions. As
 * their listener it receives semicolon-delimited event strings. State events and received
 * responses become calls on the C3PollingSupport singleton, and forceClose shuts the whole
 * application down. The application calls close() first, and cleanup() later from its run loop.
 */
package com.tellato.c3pollingsupport;

import com.valrevia.common.CdcwLogger;

import java.util.Hashtable;

public class ResponseAdapterMan implements ResponseAdapterListener
{
	private static final String NAME = "ResponseAdapterMan";
	
	/**
	 * Keyed by adapter name; each name maps to at most one adapter because register rejects
	 * duplicates.
	 */
	Hashtable<String, ResponseAdapter> adapters = new Hashtable<String, ResponseAdapter>();

	private static final String EVENT_STATE = "State";

	public ResponseAdapterMan()
	{
	}
	
	//^^^^^^^^^^^^^^^^
	
	public boolean register(ResponseAdapter ra)
	{
		if (ra == null)
			return false;
		
		// A second adapter with an existing name is rejected rather than replacing the first, and
		// the method returns false.
		if (adapters.containsKey(ra.getName()))
			return false;
		
		adapters.put(ra.getName(), ra);
		CdcwLogger.notify(NAME, "registered "+ra.getName());
		return true;
	}
	
	public boolean unregister(String name)
	{
		if (name == null)
			return false;

		ResponseAdapter ra = adapters.get(name);
		if (ra == null)
			return false;
		
		// The adapter is stopped but not torn down when it is removed.
		ra.stop();
		adapters.remove(name);

		CdcwLogger.notify(NAME, "unregistered "+name);
		return true;
	}

	//^^^^^^^^^^^^^^^^
	
	public void close()
	{
		CdcwLogger.notify(NAME, "Closing");
		
		for (ResponseAdapter ra:adapters.values())
			ra.stop();
		
		CdcwLogger.notify(NAME, "Closed");
	}

	public void cleanup()
	{
		for (ResponseAdapter ra:adapters.values())
			ra.teardown();
	}

	//^^^^^^^^^^^^^^^^
	
	public boolean appendStats(StringBuilder sb)
	{
		if (adapters.size() == 0)
		{
			sb.append("Warning: No Adapters Available").append("\n");
			return true;
		}
		
		for (ResponseAdapter ra:adapters.values())
			ra.appendStats(sb);
		
		return true;
	}

	public boolean appendVersion(StringBuilder sb)
	{
		for (ResponseAdapter ra:adapters.values())
			sb.append(ra.getName()).append("=").append(ra.getVersion()).append(";");

		return true;
	}
	
	//^^^^^^^^^^^^^^^^
	
	public String getState(String adapterName)
	{
		if (adapterName == null)
			return null;
		
		ResponseAdapter ra = adapters.get(adapterName);
		if (ra == null)
			return null;
		
		return ra.getState();
	}

	//^^^^^^^^^^^^^^^^

	public String action(String adapterName, String action, StringBuilder results)
	{
		// Returns status codes as strings; the adapter's response or error goes into results.
		if ((adapterName == null) || (action == null) || (results == null))
			return "InvalidParams";
		
		ResponseAdapter ra = adapters.get(adapterName);
		if (ra == null)
			return "AdapterNotFound";
		
		return ra.action(action, results);
	}

	//^^^^^^^^^^^^^^^^
	
	// ResponseAdapterListener interface ******
	
	//events for adapter:
	//Name;EventKey;...
	//a State event triggers a status update
	@Override
	public void adapterEvent(String eventData)
	{
		// For example, "Name;State;extra" gives parts[1] = "State" and refreshes both the UI and
		// the service state; other event keys, and strings with fewer than two fields, are
		// ignored.
		String[] parts = eventData.split(";");
		if (parts.length < 2)
			return;
		
		String event = parts[1];
		
		if (event.equals(EVENT_STATE))
		{
			C3PollingSupport.INSTANCE.statusUpdate();
			C3PollingSupport.INSTANCE.serviceManUpdateState();
		}
		
	}
	
	//format: responseReceived;MSG15-0;RspnCard-88;LoadID
	//       responseReceived;(response);(resposeCardId);loadId
	//   example: responseReceived;APPRV;C75831445A;ABCD-16
	@Override
	public void responseEvent(String response)
	{
		// Traced on the example above, the reply is
		// "reply=response~resposeCardId=C75831445A;receiverId=?;resposeData=APPRV". The load id in
		// parts[3] is dropped, parts[0] is not checked, and strings with fewer than three fields
		// are ignored.
		String[] parts = response.split(";");
		if (parts.length < 3)
			return;
		
		String reply = "reply=response~resposeCardId="+parts[2]+";"
				+		"receiverId=?"+";"
				+		"resposeData="+parts[1];
		
		C3PollingSupport.INSTANCE.serviceManResponse(reply);
	}
	
	@Override
	public void forceClose()
	{
		// Only flags shutdown; the application's run loop then performs cleanup and exit.
		C3PollingSupport.INSTANCE.close();
	}

	@Override
	public void logInfoEvent(String adapterName, String message)
	{
		CdcwLogger.notify(adapterName, message);
	}

	@Override
	public void logErrorEvent(String adapterName, String message)
	{
		CdcwLogger.issue(adapterName, message);
	}
	
}
