package com.telvovan.sa.remote.server.test;

/**
 * A client handler that is run on its own thread and can be told to stop.
 */
public interface ClientHandler extends Runnable {

	/**
	 * Called from other handlers' threads while this handler's run() may still be blocked reading.
	 */
	public void stop(); // use this call to notify the client to stop
}
