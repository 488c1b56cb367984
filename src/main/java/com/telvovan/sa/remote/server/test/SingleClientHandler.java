package com.telvovan.sa.remote.server.test;

/**
 * Abstract super class for use in threading multiple clients.
 * 
 * Abstracting this way allows control of the thread management model 
 * (such as single-thread, multi-thread and thread-pool models) in 
 * the super class, allowing extending classes to focus on a 
 * specific client model.
 * 
 *
 */
public abstract class SingleClientHandler implements Runnable, ClientHandler {
	
	/**
	 * Raw type, so any listener's handlers can call breakAllConnectionsExceptMe(this).
	 */
	protected MultiServerListener server;
	public SingleClientHandler(MultiServerListener server) {
		this.server = server;
	}

	/**
	 * Call the extension function. Stop all other connections when first
	 * started to just keep one connection open.
	 */
	public void run() {
		try {
			// Order matters: other clients are stopped before this one starts reading. Only the
			// newest connection stays open.
			if (server != null) server.breakAllConnectionsExceptMe(this); 
		} catch (Exception e) {
			System.err.println("Error breaking all other connections: " + e.getMessage());
		}
		try {
			execute();
		} catch (Exception e) {
			System.err.println("Exception thrown for client: " + e.getMessage());
			e.printStackTrace();
		} 
		
		try {
			// Always runs, even if execute() threw, so the socket is closed before removal.
			stop();
		} catch (Exception e) {}
		
		try {
			// Tell the container I am going to stop after an exception or normal shutdown
			if (server != null) server.removeMe(this);
		} catch (Exception e) {}
	}

	protected abstract void execute();


}
