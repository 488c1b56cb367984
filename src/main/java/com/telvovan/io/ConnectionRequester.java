package com.telvovan.io;

/**
 * Requesters of connections (connection passers?) should implement this interface so that
 * connections created by ".requestConnection" can have them passed along as needed. 
 */
public interface ConnectionRequester<T> {
	
	/** 
	 * A new connection has been made and passed to the requester. Run handleConnected(connection)
	 * to let them handle it.
	 * @param connection The connection (NOT GUARENTEED TO BE OPENED!)
	 */
	public void handleConnected(T connection);
	
	/**
	 * A connection has attempted to complete and failed, you were passed a connection before which this function
	 * had never been called, so clean up is not needed, but information may have been lost.
	 */
	public void handleDisconnected(boolean requested, String reason);

}
