package com.tellato.c3pollingsupport;

import com.valrevia.common.CdcwLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Timer;

// This collects C3 tool side TCP connections and acts as a connection point for
// C3polling application replies.
public class ServiceC3Tools extends Thread {
	private static final String NAME = "C3ToolsService";
	private static final String DESCR = "Service connecting C3 tools to responses";
	private static final String VERSION = "1.2 007";

	private int port;
	private ServerSocket server;
	private boolean closed;
	private String state;
	private ConcurrentHashMap<String, _C3Connection> connections;
	// DOC: connections are added and removed on other threads while state updates and
	// broadcasts iterate them; ConcurrentHashMap iterators never throw
	// ConcurrentModificationException

	private long idCounter;
	/**
	 * Values are in milliseconds: 2000 before the first state and version events, 20000 between
	 * bind attempts.
	 */
	private static final int DELAY_INITIALSTATE = 2000;
	private static final int INTERVAL_TRYSETUP = 20000;

	private static final String STATE_STARTING = "Starting";
	private static final String STATE_PROBLEMSTARTING = "ProblemStarting";
	private static final String STATE_RUNNING = "Running";
	private static final String TURNINGPOINT3 = "TurningPoint3";

	private static final String ACTION_LISTRECEIVERS = "ListReceivers";
	private static final String ACTION_SETCHANNELBYINDEX = "SetChannelByIndex";
	
	private static final String SWF_POLICY_FILE_REQUEST = "<policy-file-request/>";
	//DOC: allow socket access from any domain to any port
	private static final String SWF_POLICY_FILE_REPLY = "<?xml version=\"1.0\"?>"
			+ "<cross-domain-policy>"
			+ "<allow-access-from domain=\"*\" to-ports=\"*\"/>"
			+ "</cross-domain-policy>";

	public ServiceC3Tools(int port) {
		this.setDaemon(true);
		this.setName(NAME);

		this.port = port;
		connections = new ConcurrentHashMap<String, _C3Connection>();
		idCounter = 0;

		state = "Initializing";
	}

	/**
	 * Called only from the _C3Connection constructor, which runs on the accept loop. Ids go "1",
	 * "2" and so on and are never reused.
	 */
	private String nextID() {
		idCounter++;
		return Long.toString(idCounter);
	}

	// Release all outstanding resources without setting closed
	public void closeAll() {
		try {
			for (_C3Connection ch : connections.values()) {
				ch.close();
			}
		} catch (Exception e) {
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public String getDescription() {
		return DESCR;
	}

	public String getVersion() {
		return VERSION;
	}

	// Attempt to bind to port
	// Immediate return
	// Return true if bind succeeded else false otherwise
	public boolean setup() {
		try {
			server = new ServerSocket(port);
			// DOC: default accept timeout
			closed = false;
			setState(STATE_RUNNING);
			CdcwLogger.notify(NAME, "running bound to port:" + port);
			return true;
		} catch (Exception e) {
			CdcwLogger.issue(NAME, "bind to port:" + port + "; Exception=" + e.getMessage());
			setState(STATE_PROBLEMSTARTING);
			return false;
		}
	}

	public int getNumConnections() {
		return connections.size();
	}

	public void setState(String s) {
		if (s == null)
			return;
		if (!state.equals(s)) {
			state = s;
			C3PollingSupport.INSTANCE.statusUpdate();
		}
	}

	@Override
	public void run() {
		CdcwLogger.startup(NAME + " starting", DESCR);
		setState(STATE_STARTING);
		boolean ready = false;
		long nextSetup = 0;
		while (true) {
			if (closed)
				break;
			// If already set up look for accept
			if (ready == true) {
				try {
					Socket sock = server.accept();
					_C3Connection ch = new _C3Connection(sock);
					// A connection whose streams cannot be opened is dropped without being stored
					// or started.
					if (ch.setup()) {
						// The connection goes into the map before its thread starts. Its run()
						// removes it on exit, and starting it first could let that removal come
						// before the put and leave a dead entry.
						connections.put(ch.getID(), ch);
						ch.start();
					}

					// DOC: accept failures are reported and retried after a short pause so the
					// service keeps running
				} catch (IOException e) {
					CdcwLogger.issue(NAME, "accept; Exception=" + e.getMessage());
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
					}
				}
			}
			// If not set up, try to set up based on timer
			else {
				// nextSetup starts at 0, so the first bind is tried at once. After that a retry
				// comes every 20000 ms, with 100 ms sleeps in between.
				long now = System.currentTimeMillis();
				if (now > nextSetup) {
					ready = setup();
					nextSetup = System.currentTimeMillis() + INTERVAL_TRYSETUP;
				}
			}
			// If not ready give some cpu back
			if (!ready) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}// ~while true

		// Cleanup
		closeAll();
		// Cleared here as well, because connection threads remove themselves on their own threads
		// after their sockets close.
		connections.clear();

		try {
			server.close();
		} catch (IOException e) {
		}
	}

	public boolean appendStats(StringBuilder sb) {
		sb.append(NAME + "\t" + "\n");
		sb.append("Version" + "\t" + VERSION + "\n");
		sb.append("Description" + "\t" + DESCR + "\n");
		sb.append("State" + "\t" + state + "\n");
		sb.append("Connections" + "\t" + Integer.toString(getNumConnections()) + "\n");

		return true;
	}

	public void updateState() {
		Collection<_C3Connection> conns = connections.values();
		for (_C3Connection c : conns) {
			c.sendState();
		}
	}

	// Send given message data to all connections.
	// Return number of connection sends that failed.
	private int sendAll(ServiceMsg msg) {
		int failed = 0;
		Collection<_C3Connection> conns = connections.values();
		for (_C3Connection c : conns) {
			if (!c.send(msg.toString()))
				failed++;
		}
		return failed;
	}

	// Send given message data to all connections.
	// Return number of connection sends that failed.
	public int sendAll(String data) {
		int failed = 0;
		Collection<_C3Connection> conns = connections.values();
		for (_C3Connection c : conns) {
			if (!c.send(data))
				failed++;
		}
		return failed;
	}

	// If id not null remove connection and return true if it was present
	private boolean removeConnection(String id) {
		if (id == null)
			return false;
		_C3Connection c = connections.remove(id);
		if (c != null)
			return true;
		else
			return false;

	}

	// Implement the connection to the tools side
	private class _C3Connection extends Thread {

		// buffers
		private final int IOBUFFERSIZE = 1024;

		// reader buffer scratch
		private final int RBUFFERSIZE = IOBUFFERSIZE + 180;

		private final String id;
		private Socket sock;
		private BufferedReader bufReader;
		private BufferedWriter bufWriter;

		// holds the current incoming request message
		private StringBuilder reqSB;

		private boolean closed;

		public _C3Connection(Socket sock) {
			this.setDaemon(true);
			this.setName("C3Connection");

			this.sock = sock;
			this.id = nextID();
			this.reqSB = new StringBuilder();
		}

		// Attempt to allocate internal streams
		// Return true if created ok else false otherwise
		public boolean setup() {
			try {
				bufReader = new BufferedReader(
						new InputStreamReader(sock.getInputStream()),
						IOBUFFERSIZE);
			} catch (IOException e) {
				return false;
			}
			try {
				bufWriter = new BufferedWriter(
						new OutputStreamWriter(sock.getOutputStream()),
						IOBUFFERSIZE);
			} catch (IOException e) {
				return false;
			}
			return true;
		}

		public String getID() {
			return id;
		}

		public void close() {
			closed = true;
			disconnect();
		}

		public void disconnect() {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		// Issue a state update event
		public void sendState() {
			// "Running" maps to "polling~" and "NoReceiver" to "waiting~No receivers". Any other
			// state is sent unchanged. With no adapter state, nothing is sent.
			ServiceMsg msg = ServiceMsg.makeMsg(Vocabulary.ACTION_EVENT, Vocabulary.CMD_STATECHANGE, null);
			String tp3State = C3PollingSupport.INSTANCE.adapterManGetState(TURNINGPOINT3);
			if (tp3State == null) {return;}
			if (tp3State.equals("Running")) {
				tp3State = "polling~";
			} else if (tp3State.equals("NoReceiver")) {
				tp3State = "waiting~No receivers";
			}
			msg.getData().add(tp3State);
			send(msg.toString());
		}

		// Event Initial State
		// Issue a state changed event 1 time on a short delay
		private class _InitialStateEvent implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				sendState();
				sendVersions();
			}
		}

		// Issue a versionInfo event
		public void sendVersions() {
			ServiceMsg msg = ServiceMsg.makeMsg(Vocabulary.ACTION_EVENT, Vocabulary.CMD_VERSIONINFO, null);
			msg.getData().add(C3PollingSupport.INSTANCE.makeVersions());
			send(msg.toString());
		}

		@Override
		public void run() {
			// Initial events once a few seconds later
			Timer eis = new Timer(DELAY_INITIALSTATE, new _InitialStateEvent());
			eis.setRepeats(false);
			eis.start();

			int r = 0;
			char[] cbuf = new char[RBUFFERSIZE];
			while (true) {
				if (closed || sock.isClosed() || !sock.isConnected()) {
					break;
				}
				try {
					// This blocks. A close() from another thread closes the socket, so the read
					// throws and the loop ends.
					r = bufReader.read(cbuf);
				} catch (IOException e) {
					CdcwLogger.issue("ServiceSockets", "read error: " + e.getMessage());
					break;
				}
				if (r == -1) {
					CdcwLogger.issue("ServiceSockets", "tool-side closed");
					break;
				} else if (r > 0) {
					processBuffer(cbuf, r);
				}
			}

			// Close
			disconnect();
			CdcwLogger.notify("ServiceSockets", "Disconnected Connection" + id);
			ServiceC3Tools.this.removeConnection(id);
		}

		// Process buffer up to char r where each null char marks the end of a msg
		private void processBuffer(char[] cbuf, int r) {
			for (int i = 0; i < r; i++) {
				// Each '\0' ends one message, and text after the last '\0' stays in reqSB for the
				// next read. Example: reading "a\0b" handles "a" and keeps "b".
				if (cbuf[i] == '\0') {
					if(reqSB.toString().equals(SWF_POLICY_FILE_REQUEST)) {
						send(SWF_POLICY_FILE_REPLY);
						close();
					} else {
						processMsg(reqSB.toString());
					}
					reqSB.setLength(0);
				} else {
					reqSB.append(cbuf[i]);
				}
			}
		}

		private void processMsg(String data) {
			if (data == null || data.length() == 0)
				return;

			ServiceMsg msg = ServiceMsg.makeFromString(data);
			if (msg == null) return;
			// Only request actions are dispatched. Command names match case-insensitively, and
			// replies or events from the tool side are ignored.
			if (msg.getAction().equals(Vocabulary.ACTION_REQUEST)
					&& msg.getCmd().equalsIgnoreCase(Vocabulary.CMD_VALIDATELICENSE)) {
				reqValidateLicense(msg);
			} else if (msg.getAction().equals(Vocabulary.ACTION_REQUEST)
					&& msg.getCmd().equalsIgnoreCase(Vocabulary.CMD_LISTRECEIVERS)) {
				reqListReceivers(msg);
			} else if (msg.getAction().equals(Vocabulary.ACTION_REQUEST)
					&& msg.getCmd().equalsIgnoreCase(Vocabulary.CMD_SETRECEIVERCHANNEL)) {
				reqSetReceiverChannel(msg);
			} else if (msg.getAction().equals(Vocabulary.ACTION_REQUEST)
					&& msg.getCmd().equalsIgnoreCase(Vocabulary.CMD_STARTPOLL)) {
				reqStartPoll(msg);
			} else if (msg.getAction().equals(Vocabulary.ACTION_REQUEST)
					&& msg.getCmd().equalsIgnoreCase(Vocabulary.CMD_EXIT)) {
				reqExit(msg);
			} else if (msg.getAction().equals(Vocabulary.ACTION_REQUEST)) {
				ServiceMsg rmsg = new ServiceMsg();
				rmsg.setAction(Vocabulary.ACTION_REPLY);
				rmsg.setCmd(msg.getCmd());
				this.reply(rmsg, Boolean.toString(false), "Unknown command");
			}
		}

		// always reply with validation success
		private void reqValidateLicense(ServiceMsg msg) {
			this.reply(msg, Boolean.toString(true), null);
		}

		// request to list receivers
		// params: none.
		// response: receiverNames[] where name is "Receivername1:" etc
		// receiverIds[] where name is "ID1:" etc
		// receiverChannels[] where name is "channel1:" etc
		// Reply: if error result=false with details else
		// receiverNames=name1:...;receiverIds=id1:...;receiverChannels=ch1:...
		// and not error but none found: each list is just ":"
		private void reqListReceivers(ServiceMsg msg) {
			// get an array of TurningPoint receiver information lists from the
			// TURNINGPOINT 3 adaptor
			StringBuilder sb = new StringBuilder();
			String err = C3PollingSupport.INSTANCE.adapterManAction(TURNINGPOINT3, ACTION_LISTRECEIVERS, sb);
			if (err != null) {
				this.reply(msg, Boolean.toString(false), err);
				return;
			}

			// Create the reply with Simple Delimited List of receivers names, ids, and
			// channels
			// where each item is terminated by a colon within a param
			String recsS = sb.toString();
			// Example: "M1;5;41\nM2;6;42\n" gives
			// receiverNames=M1:M2:;receiverIds=5:6:;receiverChannels=41:42:. Lines without exactly
			// three fields are skipped.
			String[] recs = recsS.split("\n");
			String recNames = "";
			String recIds = "";
			String recChs = "";
			for (String r : recs) {
				String[] ratts = r.split(";");
				if (ratts.length == 3) {
					recNames = recNames + ratts[0] + ":";
					recIds = recIds + ratts[1] + ":";
					recChs = recChs + ratts[2] + ":";
				}
			}

			// Handle the zero results case - just empty list with the ":"
			if (recNames.length() == 0)
				recNames = ":";
			if (recIds.length() == 0)
				recIds = ":";
			if (recChs.length() == 0)
				recChs = ":";

			StringBuilder rSB = new StringBuilder();
			rSB.append("receiverNames=" + recNames + ";");
			rSB.append("receiverIds=" + recIds + ";");
			rSB.append("receiverChannels=" + recChs);
			// No result is passed, so a success reply carries only the list, with no "result="
			// entry.
			this.reply(msg, null, rSB.toString());
		}

		// request to set receiver channel (selecting one receiver to use)
		// params: index - where 0 is first item 1 is second item etc.
		// channel
		// response: Reply: if error result=false with details else true
		private void reqSetReceiverChannel(ServiceMsg msg) {
			// extract the parameters
			String indexS = null;
			String chS = null;
			if (msg.getData().size() > 0) {
				String data = msg.getData().get(0);
				if (data != null) {
					// Example: "index=0;channel=41" is forwarded as "SetChannelByIndex;0;41". A
					// repeated key keeps its last value, and a pair with more than one '=' is
					// skipped.
					String[] dataA = data.split(";");
					for (String ds : dataA) {
						String[] kvA = ds.split("=");
						if (kvA.length == 2) {
							if (kvA[0].equalsIgnoreCase("index"))
								indexS = kvA[1];
							if (kvA[0].equalsIgnoreCase("channel"))
								chS = kvA[1];
						}
						
					}
				}
			}
			// check for the expected params
			if (indexS == null || chS == null) {
				this.reply(msg, Boolean.toString(false), "InvalidParams");
				return;
			}

			// submit the request to TURNINGPOINT 3
			StringBuilder sb = new StringBuilder();
			String err = C3PollingSupport.INSTANCE.adapterManAction(TURNINGPOINT3,
					ACTION_SETCHANNELBYINDEX + ";" + indexS + ";" + chS, sb);
			if (err != null)
				this.reply(msg, Boolean.toString(false), err);
			else
				this.reply(msg, Boolean.toString(true), null);

		}

		// request to start a polling session
		// params: none.
		// response: Reply: result=true
		private void reqStartPoll(ServiceMsg msg) {
			// Acknowledged without contacting the adapter.
			this.reply(msg, Boolean.toString(true), null);
		}

		// request to exit and terminate other apps / processes
		// params: none.
		// response: reply
		private void reqExit(ServiceMsg msg) {
			// send the reply and follow up event
			this.reply(msg, Boolean.toString(true), null);
			ServiceMsg em = ServiceMsg.makeMsg(Vocabulary.ACTION_EVENT, Vocabulary.CMD_EXIT, null);
			// The exit event goes to every connection, this one included, before the host is asked
			// to close.
			ServiceC3Tools.this.sendAll(em);

			// now request our host (the main ap) to closedown
			C3PollingSupport.INSTANCE.close();
		}

		private boolean reply(ServiceMsg msg, String result, String details) {
			// The request is copied through its string form so the original stays unchanged and
			// the cmd is kept. Only the action and data are replaced.
			ServiceMsg rmsg = ServiceMsg.makeFromString(msg.toString());
			rmsg.setAction("reply");

			rmsg.getData().clear();
			if (result != null)
				rmsg.getData().add("result=" + result);
			if (details != null)
				rmsg.getData().add(details);

			return send(rmsg.toString());
		}

		private boolean send(String msgData) {
			// Writes come from the connection thread, the Swing timer and broadcasts on other
			// threads. Locking on sock keeps each message and its '\0' terminator together.
			synchronized (sock) {
				try {
					bufWriter.write(msgData);
					bufWriter.write(0);
					bufWriter.flush();
					return true;
				} catch (IOException e) {
					// A failed write only returns false. The connection stays open until its read
					// loop ends.
					return false;
				}
			}
		}
	}// ~private class _C3Connection

}// ~class ServiceC3Tools
