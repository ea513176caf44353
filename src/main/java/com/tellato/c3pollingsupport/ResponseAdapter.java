package com.tellato.c3pollingsupport;

/**
 * Lifecycle is setup, then start, stop and teardown, as driven by ResponseAdapterMan; getName must
 * be unique as it is the registry key.
 */
public interface ResponseAdapter
{
	//get top level name
	public String getName();

	//get top level version
	public String getVersion();
	
	//get description
	public String getDescription();
	
	//get error, or null for none
	public String getError();

	//gets a one line txt response that describes general state
	public String getState();

	//setups resources and thread but does not activate until start() is called
	public boolean setup();
	
	//clean up resources and threads
	public boolean teardown();

	//returns multiline string with state information
	public String getInfo();

	//returns true on success
	public boolean appendStats(StringBuilder sb);

	//starts processing
	public boolean start();
	
	//stops processing
	public boolean stop();

	//returns a good or bad indication as well as putting the response/error in StringBuilder
	public String action(String action, StringBuilder results);
	
}
