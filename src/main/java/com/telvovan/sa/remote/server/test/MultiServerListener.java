/*
 * Accepts TCP connections on its own single-thread executor, turns each socket into a handler
 * through the abstract accept, records it in activeClients and runs it on a fixed pool. listLock
 * guards activeClients, which the accept thread, handler threads and broadcast callers all touch.
 * start submits run; stop clears running and closes serverSocket so a blocked accept throws, after
 * which run stops the remaining clients and shuts both executors down.
 */
package com.telvovan.sa.remote.server.test;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MultiServerListener<T extends ClientHandler> implements Runnable {
	
	/**
	 * Passed to ServerSocket as the queue length for connections not yet accepted.
	 */
	public static final int BACKLOG = 10; // backlog for accepting new connections
	public static final int MAX_CLIENT_THREADS = 10; // total threads to be dedicated to client handling
	
	protected boolean running = false;
	protected ExecutorService selfPool = Executors.newSingleThreadExecutor();
	/**
	 * At most ten handlers run at once; further handlers wait in the executor queue until one
	 * finishes.
	 */
	protected ExecutorService pool = Executors.newFixedThreadPool(MAX_CLIENT_THREADS);
	protected ServerSocket serverSocket = null;
	
	protected List<T> activeClients = new ArrayList<T>();
	protected ReentrantLock listLock = new ReentrantLock();
	
	protected LineRequester mainRequester = null;
	
	protected String name;
	protected int port;
	
	public MultiServerListener(String name, int port) {
		this.name = name;
		this.port = port;
		running = false;
	}
	
	/**
	 * 
	 * @return the total number of currently active clients
	 */
	public int getTotalConnections() {
		return activeClients.size();
	}
	
	public String getName() {
		return name;
	}
	
	public void start() {
		if (!running) {
			running = true;
			// run shuts selfPool down when it ends, so a restart after stop needs a fresh
			// executor.
			if (selfPool.isShutdown()) selfPool = Executors.newSingleThreadExecutor();
			selfPool.submit(this);
		}
	}
	
	public void stop() {
		running = false;
		try {
			// Closing the socket makes a blocked serverSocket.accept throw; the loop catches it
			// and re-checks running.
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// kill connections so the run loop continues forward
		try {
			breakAllConnectionsExceptMe(null);
		} catch (Exception e) {}
	}
	
	/**
	 * Passing null stops every client; SingleClientHandler.run passes itself, so the newest
	 * connection keeps only itself open.
	 */
	protected void breakAllConnectionsExceptMe(T me) {
		listLock.lock();
		try {
			for (T ch : activeClients) {
				if (ch != me) ch.stop();
			}
		} finally {
			listLock.unlock();
		}
	}
	
	protected void removeMe(T me) {
		listLock.lock();
		try {
			activeClients.remove(me);
		} finally {
			listLock.unlock();
		}
	}
	
	protected abstract T accept(Socket client);
	
	public void run() {
		running = true;
		
		System.out.println("ServerListener on port " + port + " (" + getName() + ")");
		try {
			serverSocket = new ServerSocket(port, BACKLOG);
		} catch (IOException ioe) {
			// A failed bind leaves running false, so the accept loop is skipped and run goes
			// straight to the wrap-up.
			running = false;
			System.err.println("Unable to set up server port");
			ioe.printStackTrace();
		}
		
		while(running) {
			try {
				Socket client = serverSocket.accept();
				try {
					System.out.println("Incoming Connection: " + client.toString());
				} catch (Exception e) {}
				T handler = accept(client);
				
				listLock.lock();
				try {
					// The handler is listed before it is submitted, so by the time its run calls
					// breakAllConnectionsExceptMe or removeMe it is already in the list.
					activeClients.add(handler);
				} finally {
					listLock.unlock();
				}
				
				pool.submit(handler);
			} catch (IOException ioe) {
				System.err.println("Error accepting client connection");
				ioe.printStackTrace();
			} catch (Exception e) {
				System.err.println("Unknown Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		// wrap up
		listLock.lock();
		try {
			for (T ch : activeClients) {
				ch.stop(); 
			}
		} finally {
			listLock.unlock();
		}
		
		try {
			// shutdown lets handlers already submitted finish instead of interrupting them.
			pool.shutdown();
			selfPool.shutdown();
		} catch (Exception e) {e.printStackTrace();}
	}

}
