/*
 * Keeps a line-based text command connection to a server and mirrors the server's list of data
 * sources. connect opens the socket and starts an InputReaderTask thread that puts each non-blank
 * reply line on inputQueue. It then asks for the version and builds sourceMap, and it must run
 * before send. send writes one command and, while holding commandLock, waits up to COMMAND_TIMEOUT
 * ms for the next queued line, so each reply pairs with its command. refreshCurrentConfiguration
 * brings sourceMap in line with the server's list; the typed getters filter that map, and
 * subscribe and unsubscribe record sources in originalSubscriptions.
 */
package com.telvovan.srfs.client;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.CommandTimeoutException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.data.DataSourceFactory;
import com.telvovan.srfs.client.source.data.DataSourceType;
import com.telvovan.srfs.client.source.data.fft.FFTSource;
import com.telvovan.srfs.client.source.data.iq.IQSource;
import com.telvovan.srfs.client.source.gps.GpsSource;
import com.telvovan.srfs.client.source.signal.SignalSink;
import com.telvovan.srfs.client.source.signal.SignalSource;
import com.telvovan.tech.Frequency;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class SRFSCommandClient {
	
	/**
	 * Version range handed to SrfsVersionInformation.parse; if the version query fails, connect
	 * assumes the maximum.
	 */
	public static final double CLIENT_MININUM_ICD_VERSION = 0.6;
	public static final double CLIENT_MAXIMUM_ICD_VERSION = 0.8;

    public static final String VERSION_QUERY_CMD = "version?";
	public static final String SOURCES_QUERY_CMD = "sources?";
	public static final String BLOCKS_QUERY_CMD = "blocks?";
	public static final String SUBSCRIPTIONS_QUERY_CMD = "subscriptions?";
	public static final String SUBSCRIBE_CMD = "subscribe!";
	public static final String UNSUBSCRIBE_CMD = "unsubscribe!";
	public static final String GET_CONFIG_CMD = "config?";
	public static final String SET_CONFIG_CMD = "config!";
	
	public static final String SOURCE_IDENTIFIER = "block";
	
	public static final String BLOCK_IDENTIFIER = "block";


	/**
	 * Enabled by the mere presence of the system property, whatever its value; send prints NOK
	 * lines under it only while DEBUG is off.
	 */
	public static final boolean PRINT_NOKS = (System.getProperty("print_srfs_noks") != null);
	
	public static final boolean DEBUG = (System.getProperty("print_srfs_messages") != null);
	
	/**
	 * Milliseconds that send waits for one reply line before it treats the command as timed out.
	 */
	public static final long COMMAND_TIMEOUT = 5000;
	
	protected String address = null;
	protected int port = -1;
	
	protected Socket socket = null;
	
	protected InputStream is = null;
	protected BufferedReader reader = null;

	protected OutputStream os = null;
	protected PrintWriter writer = null;
	
	/**
	 * A single thread runs sendAsync commands one at a time, in the order they were submitted;
	 * close shuts it down and connect replaces it.
	 */
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	
	protected SrfsVersionInformation versionInfo = null;
	
	// map from source full name to source object.
	protected HashMap<String, DataSource> sourceMap = new HashMap<String, DataSource>();


	
	/**
	 * Handler used by the one-argument sendAsync; when it is null, failures are printed to stderr
	 * instead.
	 */
	protected Thread.UncaughtExceptionHandler defaultExceptionHandler = null;
	
	/**
	 * Serialises send so that only one command waits on inputQueue at a time; otherwise concurrent
	 * callers could take each other's replies.
	 */
	protected ReentrantLock commandLock = new ReentrantLock();
	
	/**
	 * Filled by InputReaderTask and drained by send; at 100 unread lines the reader thread blocks
	 * in put until send removes some.
	 */
	protected ArrayBlockingQueue<String> inputQueue = new ArrayBlockingQueue<String>(100);
	
	/**
	 * Sources subscribed through subscribe and not yet unsubscribed, so unsubscribeAllCreated can
	 * undo them.
	 */
	protected List<DataSource> originalSubscriptions = new ArrayList<DataSource>();
	
	protected ConnectionRequester<SRFSCommandClient> connectionRequester = null;
	
	/**
	 * Set by close; it is passed to handleDisconnected and stops the reader thread from printing
	 * IO errors and sleeping.
	 */
	protected boolean userRequestedClose = false;
	
	public SRFSCommandClient(String hostname, int port) {
		this.address = hostname;
		this.port = port;
	}
	
	public void setConnectionRequester(ConnectionRequester<SRFSCommandClient> connectionRequester) {
		this.connectionRequester = connectionRequester;
	}
	
	
	public String getHostAddress()    { return this.address; } 
	
	public int getPort()              { return this.port;    }	
	
	
	public boolean isConnected() {
		// close sets socket to null, so this returns false after any close.
		return socket != null ? socket.isConnected() : false;
	}
	
	public void connect() throws UnknownHostException, IOException {
		if (pool.isShutdown()) {
			pool = Executors.newSingleThreadExecutor();
		}
		socket = new Socket(address, port);
		os = socket.getOutputStream();
		is = socket.getInputStream();
		writer = new PrintWriter(os);
		reader = new BufferedReader( new InputStreamReader(is));

		// The reader thread must be running before the first send, because send only ever reads
		// replies from inputQueue.
		new Thread(new InputReaderTask()).start();
		
		try {
			versionInfo = SrfsVersionInformation.parse(CLIENT_MININUM_ICD_VERSION, CLIENT_MAXIMUM_ICD_VERSION, send(VERSION_QUERY_CMD));
		} catch (CommandFailedException e) {
			// send turns both a NOK and a timeout into CommandFailedException, so either outcome
			// lands here with the maximum version assumed.
			versionInfo = new SrfsVersionInformation(CLIENT_MAXIMUM_ICD_VERSION, CLIENT_MAXIMUM_ICD_VERSION);
		}
		System.out.println(versionInfo.toString());

		try {
			System.out.println("Getting initial config..");
			// A failed refresh is only logged, so connect still finishes and the requester is
			// still told about the connection.
			refreshCurrentConfiguration();
		} catch (Exception e) {
			System.err.println("Failed to refresh current configuration");
			e.printStackTrace();
		}

		if (connectionRequester != null) {
			connectionRequester.handleConnected(this);
		}
		
	}
	
	public void close()    { close(true);            }
	
	/**
	 * normal is stored before closing the socket, so the reader thread sees it when its pending
	 * read fails.
	 */
	public void close(boolean normal) {
		this.userRequestedClose = normal;
		try {
			socket.close();
		} catch (Exception e) {
		} finally {
			socket = null;
			pool.shutdown();
		}
	}

	public SrfsVersionInformation getSrfsVersionInformation() {
	    return versionInfo;
	}
	
	public String getVersionString() throws CommandFailedException {
		String reply = this.send(VERSION_QUERY_CMD);
		
		return reply;
	}
	
	protected void refreshCurrentConfiguration() throws CommandFailedException {
		String reply;
		
		// For ICD 0.2 and later, a reply is built in the form of the older sources reply, e.g.
		// "blocks A none" and "subscriptions B:5001" become "sources A B:5001".
		if (this.getSrfsVersionInformation().getIcdVersion() >= .2) {
			
			StringBuilder builder = new StringBuilder();
			
			// ICD 0.2 merged command subscriptions into source list command.... simulate this.
			String blocksReply = send(BLOCKS_QUERY_CMD);
			String subsReply   = send(SUBSCRIPTIONS_QUERY_CMD);
			
			String[] blocksTokens = blocksReply.split(" ");
			String[] subsTokens = null;
			
			// The loop starts at 1 to skip the first token, which is the reply keyword; "none"
			// tokens are dropped.
			for (int i = 1; i < blocksTokens.length; ++i) {
				if (!blocksTokens[i].equalsIgnoreCase("none")) {
					builder.append(blocksTokens[i]).append(' ');
				}
			}
			
			subsTokens = subsReply.split(" ");
			for (int i = 1; i < subsTokens.length; ++i) {
				if (!subsTokens[i].equalsIgnoreCase("none")) {
					builder.append(subsTokens[i]).append(' ');
				}
			}
			String allBlocks = builder.toString().trim();
			if (allBlocks.equalsIgnoreCase("")) {
				
			}
			
			reply = String.format("sources %s", builder.toString().trim());
			

		} else {
			reply = send(SOURCES_QUERY_CMD);
		}

		// A set, so a name listed twice produces a single source.
		HashSet<String> newSrcList = new HashSet<String>();
		
		if (reply != null) {
			String[] tokens = reply.split(" ");				
			
			for (int i = 1; i < tokens.length; ++i) {
				try {
					newSrcList.add(tokens[i]);
				} catch (Exception e) {
					System.err.println("Failed to parse source " + tokens[i]);
				}
			}
		}
		
		List<SignalSink> newSinks = new ArrayList<SignalSink>();
		
		//
		// add any sources we haven't seen before....
		for (String newSourceKey : newSrcList) {
			// Sources already in the map keep their existing object and are not reconfigured here.
			if ( sourceMap.get(newSourceKey) == null ) {
				try {
					DataSource src = DataSourceFactory.parseSourceName(newSourceKey);
					
					if (src != null) {
						src.setAddress(this.address);
						
						// Only subscribed sources get a command client and have their
						// configuration read; unsubscribed ones are stored as parsed.
						if (src.isSubscribed()) {
							DataSourceFactory.configureCommandClient(this, src);
							
							src.getCommandClient().refreshConfiguration();
							
							if (src instanceof SignalSink) {
								newSinks.add((SignalSink)src);
							}
						}
								
						this.sourceMap.put(newSourceKey, src);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}				
		}
		
		// Inputs are linked only after every new source is in the map, so a sink can find its
		// input no matter which order the set was iterated in; a missing input name sets a null
		// source.
		for (SignalSink ss : newSinks) {
			try {
				String inputName = ss.getCommandClient().getInput();
				
				if ((inputName != null) && (!inputName.equalsIgnoreCase("none"))) {
					ss.setSignalSource( (SignalSource) this.sourceMap.get(inputName) );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// remove any sources that are no longer present....
		List<String> toRemove = new ArrayList<String>();
		// Keys are collected first and removed afterwards, because removing while iterating keySet
		// would throw ConcurrentModificationException.
		for (String oldSourceKey : sourceMap.keySet()) {
			if (!newSrcList.contains(oldSourceKey)) {
				toRemove.add(oldSourceKey);
			}
		}
		for (String removeKey : toRemove) {
			DataSource src = this.sourceMap.remove(removeKey);
			// Marks the removed source dead so anyone still holding it can tell it is gone.
			src.setDead(true);
		}
	}
	
	/**
	 * Reads and discards only the bytes already available, so it does not block waiting for more.
	 */
	protected void discardInputStream() throws IOException {		
		while (is.available() > 0) {
			is.read();
		}
	}
	
	public void sendAsync(final String command) {
		sendAsync(command, defaultExceptionHandler);
	}

	/**
	 * Runs send on the single-thread pool and returns at once; a failure goes to exceptionHandler,
	 * because the caller has already returned.
	 */
	public void sendAsync(final String command, final Thread.UncaughtExceptionHandler exceptionHandler) {
		pool.submit(new Runnable() {
			public void run() {
				try {
					send(command);
				} catch (CommandFailedException cfe) {
					if (exceptionHandler != null) {
						exceptionHandler.uncaughtException(Thread.currentThread(), cfe);
					} else {
						System.err.println("Unhandled Exception: " + cfe.getMessage());
						cfe.printStackTrace();
					}
				}
			}
		});
	}
	
	public String send(String command) throws CommandFailedException {
		String reply;
		
		commandLock.lock();
		try {
			if (DEBUG) {
				System.out.println("SRFS-Sending: " + command);
			}
			
			String r;
			// Throws away lines left over from earlier, such as a reply that came after a previous
			// timeout, so that the next line taken answers this command.
			while ((r = inputQueue.poll()) != null) {
				if (DEBUG) {
					System.out.println("Something unexpected found on input: " + r);					
				}
			}
			
			
			writer.print(String.format("%s\n", command));
			writer.flush();
			
			reply = inputQueue.poll(COMMAND_TIMEOUT, TimeUnit.MILLISECONDS);
			if (DEBUG) {
				System.out.println("Got Reply: " + reply);
			}
			
			// NOK is checked first, so a negative reply throws CommandFailedException with the
			// reply text rather than counting as a timeout.
			if (reply != null && reply.trim().startsWith("NOK")) {
				if (DEBUG) {
					System.out.println("Negative reply: " + reply);
				}
				
				if (!DEBUG && PRINT_NOKS) {
					System.out.println("" + "SRFS-Sent: " + command);
					System.out.println("      NOK: " + reply);
				}
				
				throw new CommandFailedException(reply);				
			}

			if (reply == null) {
				throw new CommandTimeoutException();
			}
		} catch (CommandFailedException cfe) {
			throw cfe;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandFailedException(e);
		} finally {
			if (DEBUG) System.out.println("DONE with command (" + command + ")");
			commandLock.unlock();
		}
		
		return reply;
	}
	
	/**
	 * If the refresh fails, the map as it was last refreshed is returned.
	 */
	public DataSource[] getSources() {
		try {
			refreshCurrentConfiguration();
		} catch (CommandFailedException cfe) {
			System.err.println("Refresh Failed");
			cfe.printStackTrace();
		}
		
		return sourceMap.values().toArray(new DataSource[0]);
	}
	
	/**
	 * Filters the current map by type tag without refreshing; each of the typed getters below
	 * follows this same pattern.
	 */
	public FFTSource[] getFFTSources() {
		List<FFTSource> fftSources = new ArrayList<FFTSource>();
		for (DataSource ds : sourceMap.values()) {
			if (ds.getType() == DataSourceType.FFT) {
				fftSources.add( (FFTSource)ds );
			}			
		}
		return fftSources.toArray(new FFTSource[0]);
	}

	public IQSource[] getIQSources() {
		List<IQSource> iqSources = new ArrayList<IQSource>();
		for (DataSource ds : sourceMap.values()) {
			if (ds.getType() == DataSourceType.IQ) {
				iqSources.add( (IQSource)ds );
			}			
		}
		return iqSources.toArray(new IQSource[0]);
	}

	public GpsSource[] getGpsSources() {
		List<GpsSource> gpsSources = new ArrayList<GpsSource>();
		for (DataSource ds : sourceMap.values()) {
			if (ds.getType() == DataSourceType.GPS) {
				gpsSources.add( (GpsSource)ds );
			}			
		}
		return gpsSources.toArray(new GpsSource[0]);
	}
	
	public SignalSource[] getSignalSources() {
		List<SignalSource> signalSources = new ArrayList<SignalSource>();
		for (DataSource ds : sourceMap.values()) {
			if (ds.getType() == DataSourceType.SIGNAL) {
				signalSources.add( (SignalSource)ds );
			}			
		}
		return signalSources.toArray(new SignalSource[0]);
	}

	
	public FFTSource[] getSubscribedFFTs() {
		FFTSource[] allFFTs = this.getFFTSources();
		List<FFTSource> ffts = new ArrayList<FFTSource>();
		
		for (FFTSource s : allFFTs) {
			if (s.isSubscribed()) ffts.add(s);
		}
		
		return ffts.toArray(new FFTSource[0]);
	}
	
	public SignalSource[] getSubscribedSignals() {
		SignalSource[] allSignals = this.getSignalSources();
		List<SignalSource> signals = new ArrayList<SignalSource>();
		
		for (SignalSource s : allSignals) {
			if (s.isSubscribed()) signals.add(s);
		}
		
		return signals.toArray(new SignalSource[0]);
	}
	
	public void unsubscribeAllCreated() {
		// Copied to an array first, because unsubscribe removes entries from the list during the
		// loop.
		DataSource[] subs = originalSubscriptions.toArray(new DataSource[0]);
		
		for (DataSource ds : subs) {
			try {
				this.unsubscribe(ds);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getSourceCommandIdentifier(DataSource source) {
		
		String str;
		
		// With ICD 0.6 and full name X this gives "block X"; before 0.2 it gives "source X".
		if (this.getSrfsVersionInformation().getIcdVersion() >= .2) {
			str = String.format("%s %s", BLOCK_IDENTIFIER, source.getFullName() );
		} else {
			str = String.format("source %s", source.getFullName() );
		}
		
		return str;
	}
	
	/**
	 * Does nothing for a source that is not subscribed; otherwise it sends the command and resets
	 * the port to -1.
	 */
	public <T extends DataSource> T unsubscribe(T source) throws CommandFailedException {
		if (source.isSubscribed()) {
			send( String.format("%s %s", UNSUBSCRIBE_CMD, getSourceCommandIdentifier(source)) );		
			this.originalSubscriptions.remove(source);
			source.setPort(-1);
		}
		
		return source;
	}
	
	public <T extends DataSource> T subscribe(T source) 
				throws CommandFailedException {
		
		if (!source.isSubscribed()) {
			int port = -1;
			
			System.out.println(this.getClass().getName() + " - subscribe - source: " + source.toString());
			
			String reply = send( String.format("%s %s", SUBSCRIBE_CMD, getSourceCommandIdentifier(source)) );
			
			if (reply != null) {
				final String[] tokens = reply.split(" ");
				// The port is taken from the last token of the reply, e.g. a reply ending in
				// "5001" gives port 5001; a token that does not parse leaves port at -1.
				final String portStr = tokens[tokens.length - 1];
				
				try {
					port = Integer.parseInt(portStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			T subscribedSource = null;
			
			if (port != -1) {
				// refresh so the newly subscribed source (name:port) shows up in the map
				refreshCurrentConfiguration();
				// The subscribed source is a different map entry keyed by name and port, e.g.
				// "FFT1:5001", not the object that was passed in; when port is -1, null is
				// returned.
				subscribedSource = (T)this.sourceMap.get(source.getName() + ":" + port);
				
				this.originalSubscriptions.add(subscribedSource);
			}
			
			source = subscribedSource;
		}
		
		return source;
	}
	
	
	/**
	 * Runs until ten reads in a row fail or close sets socket to null, then reports the disconnect
	 * exactly once.
	 */
	protected class InputReaderTask implements Runnable {
		public InputReaderTask() {
		}
		@Override
		public void run() {
			boolean notified = false;
			try {
				int readFails = 0;
				
				while (socket != null && socket.isConnected() && readFails < 10) {
					try {
						String reply = reader.readLine();
						
						// readLine returns null at end of stream; this counts as a failure, so a
						// closed peer ends the loop after ten attempts.
						if (reply == null) {
							++readFails;
						} else {
							if (!reply.trim().equals("")) {
								try {
									inputQueue.put(reply);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}					
							}
							
							// Any line that is read, even a blank one, resets the run of failures.
							readFails = 0;
						}
					} catch (IOException ioe) {
						++readFails;
						if (!userRequestedClose) {
							ioe.printStackTrace();
							// Waits one second between failed reads, unless the user closed the
							// connection, in which case the loop ends quickly.
							try { Thread.sleep(1000); } catch (Exception e) {} 
						}
					}
				}
				System.out.println("InputReaderTask Ended (readFails = " + readFails + ")");
			} catch (Exception e) {
				if (connectionRequester != null) {
					// notified keeps the finally block from sending a second disconnect event
					// after this one.
					notified = true;
					connectionRequester.handleDisconnected(userRequestedClose, "Error: " + e.getMessage());
				}
			} finally {
				if (!notified && connectionRequester != null)
					connectionRequester.handleDisconnected(userRequestedClose, "");
			}
		}	
	}
	
	public static void main (String[] args) {
		final String DEFAULT_ADDRESS = System.getProperty("address", "127.0.0.1");
		final int DEFAULT_PORT = Integer.getInteger("port", 7737);
		
		SRFSCommandClient client = new SRFSCommandClient(DEFAULT_ADDRESS, DEFAULT_PORT);
		
		try {
		    client.connect();
		    
		    SignalSource[] signals = client.getSignalSources();
		    
		    for (SignalSource ss : signals) {
		        if (ss.isSubscribed()) {
		            try {
		                System.out.println(ss.getFullName() + " = " + 
		                			Frequency.Unit.toBestString(ss.getCommandClient().getCenterFrequency()) + 
		                			" @ " + 
		                			Frequency.Unit.toBestString(ss.getCommandClient().getSampleRate()) );
		            } catch (CommandFailedException cfe) {
		                cfe.printStackTrace();
		            }
		        }
		    }
		    
		    FFTSource[] ffts = client.getFFTSources();
		    
		    for (FFTSource fft : ffts) {
		        if (fft.isSubscribed()) {
		            System.out.println(fft.getFullName() + " --> " +
                            (fft.getSignalSource() != null ? fft.getSignalSource().getFullName() : "none") );
            }
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.close();
		}
	}

}
