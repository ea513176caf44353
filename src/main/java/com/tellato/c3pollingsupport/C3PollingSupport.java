/*
 * Runs a single-instance background process: main hands the command-line arguments to setParams,
 * which parses key=value pairs, starts logging, and stops if another live instance holds the lock
 * file; otherwise it claims the lock and builds the status UI and a shortcut. run then calls setup
 * to read the properties file, start the C3 tools service on the final port and register the TP3
 * response adapter. After that, run loops and refreshes the lock timestamp until close() sets the
 * volatile closed flag. Other classes reach this shared state through INSTANCE to pull stats and
 * versions or to push responses to the service.
 */
package com.tellato.c3pollingsupport;

import com.valrevia.common.CdcwFile;
import com.valrevia.common.CdcwFormat;
import com.valrevia.common.CdcwLogger;
import com.valrevia.common.CdcwProcUtilities;
import com.valrevia.common.CdcwProperties;

import java.io.File;

public class C3PollingSupport {
	/**
	 * Eager singleton, so the private constructor runs at class load and fixes the log directory
	 * and the start timestamp before main runs.
	 */
	public static final C3PollingSupport INSTANCE = new C3PollingSupport();
	
	private ServiceC3Tools serviceC3Tools;
	private ResponseAdapterMan adapterMan;
	private UIStatusFrame serverFrame;
	
	private String rootDir;
	private String logDir;
	private String logPath;
	
	private File singleInstanceF;
	
	private int port;

	private long startedTS;
	
	private CdcwProperties props;
	
	private int pid;
	/**
	 * Volatile because close() can be called from another thread, for example through an adapter's
	 * forceClose, while run() polls this flag every 100 ms.
	 */
	private volatile boolean closed = false;
	
	private boolean debugging;

	private static final String VERSION = "2.5 001";
	
	//^filename constants
	private static final int DEFAULT_PORT = 8013;
	private static final String FILE_PROPERTIES =	"C3PollingSupport.properties";
	private static final String FILE_LOG =			"C3PollingSupport.log";
	private static final String FILE_SINGLEINSTANCE = "C3PollingSupport.lock";
	private static final String FILE_EXE =			"PollingSupport.exe";
	
	//^misc constants
	private static final int INTERVAL_SINGLEINSTANCE_WRITE=30*1000; //@older locks are stale; rewritten every 15 seconds
	
	//^app constants
	public static final String APP_NAME = "C3 PollingSupport";

	//^setup conventions
	private static final String KW_PORT = "Port";
	private static final String KW_DEBUGGING = "Debugging";

	private static final String PROP_PORT = "Port";
	
	public static void main(String[] args)
	{
		// A false result means another instance is live, so the process returns before any service
		// or adapter starts.
		if (!INSTANCE.setParams(args))
			return;

		INSTANCE.run();
	}
	
	//^^^^^^^^^^^^^^^^
	
	private C3PollingSupport()
	{
		port = DEFAULT_PORT;
		
		//use current directory as root config dir
		rootDir = CdcwFile.curDir();
		
		//log to user home if writable, otherwise to root dir
		logDir = CdcwFile.userHomeDir();
		// Checks that the directory is writable by creating and deleting a file with a unique
		// name; a refused create or any exception falls back to the root directory.
		try {
			File probe = new File(logDir + "testwrite." + System.currentTimeMillis());
			if (probe.createNewFile())
				probe.delete();
			else
				logDir = null;
		} catch (Exception e) {
			logDir = null;
		}
		if (logDir == null)
			logDir = rootDir;
		
		startedTS = System.currentTimeMillis();
	}

	//^^^^^^^^^^^^^^^^
	
	public boolean setParams(String[] args)
	{
		//combine args into one paramString for processing
		StringBuilder sb = new StringBuilder();
		// Arguments are joined with no separator, so each one must end in ';' itself; for example
		// {"Port=9000;", "Debugging=true"} becomes "Port=9000;Debugging=true".
		for (String arg:args)
			sb.append(arg);

		CdcwProperties props = new CdcwProperties();
		String[] params = sb.toString().split(";");
		for (String p:params)
		{
			// Entries without exactly one '=' sign, such as "Port" or "a=b=c", are silently
			// dropped.
			String[] kv = p.split("=");
			if (kv.length == 2)
				props.setValue(kv[0], kv[1]);
		}
		
		String debugS = props.getValue(KW_DEBUGGING, null);
		if ((debugS != null) && (debugS.equalsIgnoreCase("true")))
			debugging = true;
		
		//take port
		int pp = CdcwFormat.intFromString(props.getValue(KW_PORT, null), -1);
		// Only a positive value overrides the default 8013; a missing Port parameter gives the -1
		// default and keeps 8013.
		if (pp > 0)
			port = pp;

		//setup logging
		logPath = logDir+FILE_LOG;
		CdcwLogger.setFile(logPath);
		//logging header
		CdcwLogger.header("C 3  P o l l  i n g S u p p o r t");
		CdcwLogger.header("  Copyright 2013 Northwind Labs");
		CdcwLogger.header("  Version "+VERSION);
		
		//logging startup
		CdcwLogger.startup("Params=", sb.toString());
		CdcwLogger.startup("RootDir=", rootDir);
		
		pid = CdcwProcUtilities.getPID();
		CdcwLogger.startup("ProcID=", Integer.toString(pid));
		
		//platform report
		CdcwLogger.startup("Arch=", System.getProperty("os.arch"));
		CdcwLogger.startup("OS=", System.getProperty("os.name")+" ("+System.getProperty("os.version")+")");
		CdcwLogger.startup("Java=", System.getProperty("java.version"));
		CdcwLogger.startup("Java Location=", System.getProperty("java.home"));
		CdcwLogger.startup("VM=", System.getProperty("java.vm.name")+" "+System.getProperty("java.vm.version"));
		CdcwLogger.startup("CurDir=", System.getProperty("user.dir"));
		CdcwLogger.startup("UserDir=", System.getProperty("user.home"));
		CdcwLogger.startup("UserName=", System.getProperty("user.name"));
		
		//check single instance
		singleInstanceF = new File(logDir+FILE_SINGLEINSTANCE);
		// The lock holds a millisecond timestamp refreshed by run() every 15 s; a value younger
		// than 30 s means a live instance, an older one is treated as stale and taken over.
		if (singleInstanceF.exists())
		{
			String data = CdcwFile.readTextFromFile(singleInstanceF, true);
			long lt = CdcwFormat.longFromString(data, -1);
			// For example, a lock written at 1,000,000 ms and read at 1,020,000 ms is 20 s old and
			// blocks startup; read at 1,040,000 ms it is 40 s old and is overwritten. Contents
			// that do not parse give -1 and also count as stale.
			if ((lt > 0) && (System.currentTimeMillis() - lt < INTERVAL_SINGLEINSTANCE_WRITE))
			{
				CdcwLogger.startup("Instance already running...", "closing");
				return false;
			}
		}
			
		//claim single instance
		CdcwFile.writeStringToFile(singleInstanceF, Long.toString(System.currentTimeMillis()), false);
		// The lock is removed on a normal JVM exit, and cleanup() also deletes it explicitly.
		singleInstanceF.deleteOnExit();
				
		//create ui
		serverFrame = new UIStatusFrame();
		serverFrame.setup();
		CdcwLogger.startup("UI added", "SystemTray, StatusDialog");
		
		//make shortcut
		File exe = new File(rootDir + FILE_EXE);
		MakeShortcut.makeShortcut(exe);
		
		return true;
	}

	//^^^^^^^^^^^^^^^^
	
	public boolean setup()
	{
		//load Properties file
		File propF = new File(rootDir+FILE_PROPERTIES);
		// Runs after setParams, so a Port entry in this file overrides the command-line port; a
		// value that does not parse keeps the current port.
		if (propF.exists() && propF.canRead())
		{
			CdcwLogger.notify("Using values from properties file", propF.getAbsolutePath());
			String s = CdcwFile.readStringFromFile(propF);
			
			props = new CdcwProperties();
			props.fromString(s);
			
			String t = props.getValue(PROP_PORT, null);
			if (t != null)
				port = CdcwFormat.intFromString(t, port);
		}
		
		// The service must start after the properties are applied, because it binds the port value
		// chosen by then.
		serviceC3Tools = new ServiceC3Tools(port);
		serviceC3Tools.start();
		
		adapterMan = new ResponseAdapterMan();

		// add response adapters (and enable them) in this order
		ResponseAdapterTP3 tp3 = new ResponseAdapterTP3(adapterMan);
		// Registering before setup and start makes the adapter visible to stats, versions, state
		// queries and actions from the moment it runs.
		adapterMan.register(tp3);
		tp3.setup();
		tp3.start();
		
		return true;
	}

	//^^^^^^^^^^^^^^^^

	private void cleanup()
	{
		// Null checks let cleanup run even after a partial startup.
		if (adapterMan != null)
			adapterMan.cleanup();
		
		if (serverFrame != null)
			serverFrame.cleanup();
		
		try { singleInstanceF.delete(); } catch (Exception e) {}
		
		CdcwLogger.startup("Cleanup complete", null);
	}
	
	public void statusUpdate()
	{
		if (serverFrame != null)
			serverFrame.statusUpdate();
	}

	public boolean isDebugging()
	{
		return debugging;
	}
	
	public String makeStats()
	{
		StringBuilder sb = new StringBuilder();

		// Builds a newline-delimited, tab-separated report: version, then service stats, then
		// adapter stats, then uptime and log path, with a blank line between sections.
		sb.append("Version").append("\t").append(VERSION).append("\n");

		sb.append("\n");

		if (serviceC3Tools != null)
			serviceC3Tools.appendStats(sb);
		else
			sb.append("Warning: No Services Available").append("\n");
		
		sb.append("\n");

		if (adapterMan != null)
			adapterMan.appendStats(sb);
		else
			sb.append("Warning: No Adapters Available").append("\n");
		
		//^report misc stats
		sb.append("\n");
		sb.append("Running Since").append("\t").append(CdcwFormat.toDisplayTimeMS(System.currentTimeMillis() - startedTS, "auto", true)).append("\n");
		
		sb.append("Log Location").append("\t").append(logPath).append("\n");
		
		return sb.toString();
	}

	public String makeVersions()
	{
		StringBuilder sb = new StringBuilder();

		// Produces name=version pairs, each ending in ';': this app first, then the service, then
		// every registered adapter.
		sb.append("PollingSupport=").append(VERSION).append(";");

		if (serviceC3Tools != null)
			sb.append(serviceC3Tools.getName()).append("=").append(serviceC3Tools.getVersion()).append(";");
		
		if (adapterMan != null)
			adapterMan.appendVersion(sb);
		
		return sb.toString();
	}

	public String adapterManAction(String adapterName, String action, StringBuilder results)
	{
		// A null adapterName is not checked here; the manager rejects it with InvalidParams.
		if ((action == null) || (results == null))
			return "InvalidParams";
		return adapterMan.action(adapterName, action, results);
	}
	
	public String adapterManGetState(String adapterName)
	{
		return adapterMan.getState(adapterName);
	}

	public boolean serviceManResponse(String response)
	{
		if (serviceC3Tools != null)
			serviceC3Tools.sendAll(response);
		// The status UI refreshes after every response, whether or not a service exists; the
		// method always returns true.
		statusUpdate();
		return true;
	}

	public void serviceManUpdateState()
	{
		if (serviceC3Tools != null)
			serviceC3Tools.updateState();
	}
	
	public void close()
	{
		// Only stops work and signals run(); teardown and exit happen in run() once the loop sees
		// closed.
		serviceC3Tools.closeAll();
		adapterMan.close();
		closed = true;
	}
	
	//^^^^^^^^^^^^^^^^
	
	public void run()
	{
		long singleInstanceWriteTS = 0;

		setup();

		while (!closed)
		{
			//write single instance update
			if (System.currentTimeMillis() > singleInstanceWriteTS)
			{
				if (singleInstanceF != null)
					CdcwFile.writeStringToFile(singleInstanceF, Long.toString(System.currentTimeMillis()), false);
				// The next write is due in 15 s, half the 30 s staleness window, so the lock stays
				// fresh even if a refresh runs up to 15 s late.
				singleInstanceWriteTS = System.currentTimeMillis() + INTERVAL_SINGLEINSTANCE_WRITE / 2;
			}
			
			//wait to loop
			try { Thread.sleep(100); } catch (InterruptedException e) {}
		}

		CdcwLogger.startup("Stopping", null);

		cleanup();
		
		// After cleanup, the process tries to kill its own PID through the Windows-specific call,
		// then calls System.exit(0) whether or not that call ran.
		CdcwLogger.startup("Exiting", null);

		//make sure process hasn't hung
		if (pid > 0)
			if (!CdcwProcUtilities.killPIDWin(pid))
				CdcwLogger.startup("KillPIDWin could not run", null);

		System.exit(0);
	}
	
}
