package com.telvovan.sa.remote.server.test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NOTE
 * Try the following from a terminal window:
 * nc localhost 16000
 * back in the terminal window java is running you should see where msgs are received
 * if you write a msg to netcat and hit enter the server will forward it to requester port and everyone connected there
 *
 */
public class LineForwarderMain {

	/**
	 * Read once at class load from system properties "port1" and "port2". A missing or unparsable
	 * value keeps the default.
	 */
	public static final int SERVER_PORT1;
	public static final int SERVER_PORT2;
	
	static {
		int port1 = 16000;
		
		try {
			port1 = Integer.parseInt(System.getProperty("port1", Integer.toString(port1)));
		} catch (Exception e) {}
	
		SERVER_PORT1 = port1;
		
		int port2 = 15252;
		try {
			port2 = Integer.parseInt(System.getProperty("port2", Integer.toString(port2)));
		} catch (Exception e) {}
		SERVER_PORT2 = port2;
	}
	
	protected static ExecutorService pool = Executors.newFixedThreadPool(2);

	public static void main(String[] args) {
		System.out.println("LineForwarderMain Running...");
		LineForwarderServer server1 = new LineForwarderServer("Server1", SERVER_PORT1);
		LineForwarderServer server2 = new LineForwarderServer("Server2", SERVER_PORT2);
		// Cross-linked: a line from any client of one server goes to every client of the other.
		server1.setMainRequester(server2);
		server2.setMainRequester(server1);
		
		server1.start();
		server2.start();
	}

}
