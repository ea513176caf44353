package com.tellato.c3pollingsupport;

//interface for communication between adapters and the manager
public interface ResponseAdapterListener
{
	/**
	 * eventData is semicolon separated as Name;EventKey;...
	 */
	public void adapterEvent(String eventData);
	
	public void forceClose();
	
	/**
	 * response is semicolon separated, third field the card id.
	 */
	public void responseEvent(String response);
	
	public void logInfoEvent(String adapterName, String message);

	public void logErrorEvent(String adapterName, String message);
	
}
