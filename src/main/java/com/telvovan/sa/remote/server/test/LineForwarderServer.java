/*
 * One end of a two-way line relay: its clients' input goes to mainRequester, and forwardLine sends
 * lines arriving from that requester to each of its own connected clients. accept creates a
 * LineClientHandler for each new socket; setMainRequester must be called before clients send, or
 * their lines are dropped.
 */
package com.telvovan.sa.remote.server.test;

import java.net.Socket;

public class LineForwarderServer extends MultiServerListener<LineClientHandler> implements LineRequester {

	public LineForwarderServer(String name, int port) {
		super(name, port);
	}

	public void setMainRequester(LineRequester requester) {
		mainRequester = requester;
	}
	
	/* (non-Javadoc)
	 * @see com.telvovan.sa.remote.server.test.MultiServerListener#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Send the line to every active client of this server.
	 * 
	 * @see com.telvovan.sa.remote.server.test.LineRequester#forwardLine(java.lang.String)
	 */
	@Override
	public void forwardLine(String line) {
		// The lock is held because the accept thread adds handlers and handler threads remove
		// themselves while this loop iterates.
		listLock.lock();
		try {
			for (LineClientHandler ch : activeClients) {
				System.out.println("Line forwarded to " + getName() + " (" + line + ")" );
				ch.println(line);
			}
		} finally {
			listLock.unlock();
		}
	}

	@Override
	protected LineClientHandler accept(Socket client) {
		return new LineClientHandler(this, client);
	}

}
