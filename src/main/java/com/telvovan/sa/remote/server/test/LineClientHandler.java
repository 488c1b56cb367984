/*
 * Relays text lines over one client socket: execute reads lines and passes each to the server's
 * mainRequester, while println writes lines pushed in from elsewhere back to this client. The
 * running flag gates both directions. stop closes the socket, so a readLine blocked in execute
 * throws and the read loop ends. The writer exists only once execute has started, so calls to
 * println before then write nothing.
 */
package com.telvovan.sa.remote.server.test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class LineClientHandler extends SingleClientHandler {
	
	protected Socket client = null;
	protected boolean running = false;
	protected PrintWriter writer = null;
	
	public LineClientHandler(LineForwarderServer server, Socket client) {
		super(server);
		this.client = client;
	}

	@Override
	public void stop() {
		running = false;
		try {client.close();} catch (Exception e) {}
	}
	
	public void println(String line) {
		try {
			if (running) {
				System.out.println("Writing line to client conneted to " + server.getName());
				writer.println(line);
				writer.flush();
			}
		} catch (Exception e) {
			System.err.println("Error printing line: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Read lines from the client and forward each one to the server's main requester.
	 * A "shutdown-forwarder" line stops the server.
	 */
	@Override
	protected void execute() {
		running = true;
		try {
			InputStream is = client.getInputStream();
			OutputStream os = client.getOutputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			writer = new PrintWriter(os);
			// The loop ends when running is cleared, either by stop or by the shutdown command; an
			// IOException from a closed socket ends it through the outer catch instead.
			while(running) {
				String line = reader.readLine();
				
				// readLine returns null at end of stream, for example when the peer closes its
				// side or the connection resets.
				if (line == null) { // watch for when the reader might return a null value
					// handle EOF for things like TCP connection resets
					System.out.println("Reader returned a null line, assumed to not be running");
					running = false;
					return;
				}
				// The check ignores case and surrounding whitespace, so " Shutdown-Forwarder "
				// also stops the server; server.stop stops every client, and continue re-tests
				// running so the loop exits.
				if (line != null && line.trim().equalsIgnoreCase("shutdown-forwarder")) {
					running=false;
					server.stop();
					continue;
				}
				// Forwarding failures are caught per line, so one bad forward does not drop the
				// connection; without a mainRequester the line is discarded.
				try {
					if (server.mainRequester != null) {
						System.out.println("Forwarding " + server.getName() + " to " + server.mainRequester.getName() + " (" + line + ")" );
						server.mainRequester.forwardLine(line);
					}
				} catch (Exception e) {
					System.err.println("Errro when forwarding line: " + line);
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			System.err.println("Error reading line: " + e.getMessage());
		}
		
	}

}
