package com.telvovan.sa.remote.server.test;

/**
 * Interface for all push servers
 * 
 */
public interface LineRequester {
	
	String getName();		
	
	/**
	 * Sends one line on to whatever this requester serves.
	 */
	void forwardLine(String line);
	
}
