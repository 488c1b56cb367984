package com.telvovan.srfs.client.source.gps;

import com.telvovan.gps.AsynchronousGpsHandler;
import com.telvovan.gps.BasicGpsInformation;
import com.telvovan.gps.GpsInformation;
import com.telvovan.gps.nmea.NmeaMessageProcessor;
import com.telvovan.io.CommandFailedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The Class GpsSourceDataClient.
 */
public class GpsSourceDataClient implements AsynchronousGpsHandler {
	
	/** The debug constant. */
	public static final boolean DEBUG = true;
	
	/** The GPS source. */
	protected GpsSource source = null;
	
	/** The port socket. */
    protected volatile Socket socket = null;
 	
    /** Whether client is currently running. */
	protected volatile boolean running = false;
	
	/** The BufferedReader used to read the NMEA lines sent by the server. */
	protected BufferedReader reader = null;
    
	/** NMEA message processor */
	protected NmeaMessageProcessor nmeaMessageProcessor = null;
	
	/** The last received GPS information. */
	protected GpsInformation lastGpsInfo = new BasicGpsInformation();
	
	
	/**
	 * Instantiates a new data client.
	 *
	 * @param gpsSource the gps source
	 */
	public GpsSourceDataClient(GpsSource gpsSource) {
		this.source = gpsSource;
		nmeaMessageProcessor = new NmeaMessageProcessor();
		nmeaMessageProcessor.addHandler(this);
	}
	
	
	/**
	 * Connect.
	 *
	 * @throws UnknownHostException the unknown host exception
	 * @throws IOException the io exception
	 */
	public void connect() throws UnknownHostException, IOException {
		if (socket != null) {
			System.err.println("Warning: Possibly already connected");
		} else {
			int nmeaPort = source.getPort();
			// look for additional nmea port config.. and override port if present
			try {
				String nmeaPortString = source.getCommandClient().getConfigValue("nmea_port");
				if ((nmeaPortString != null) && (nmeaPortString.length() > 0)) {
					nmeaPort = Integer.parseInt(nmeaPortString);
				}
			} catch (CommandFailedException cfe) {
				// ignore 
			}
		    System.out.println("GPS source connecting... (" + source.getAddress() + ":" + nmeaPort + ")");
		    socket = new Socket(source.getAddress(), nmeaPort);
		    InputStream is = socket.getInputStream();
		    socket.getOutputStream();
		    running = true;
		    reader = new BufferedReader(new InputStreamReader(is));
		    System.out.println("GPS source connected!");
		    nmeaMessageProcessor.start();
		    new Thread(new GpsSourceReader()).start();
		}
	}

	
	/**
	 * Closes the socket and shuts down the NMEA message processor.
	 */
	public void close() {
		System.out.println(getClass().getName() + " - close");
		try {
		    if (socket != null) socket.close();
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			running = false;
			socket = null;
			nmeaMessageProcessor.shutdown();
		}
	}

	
	/**
	 * Adds an AsynchronousGpsHandler.
	 *
	 * @param nmeaHandler the nmea handler
	 */
	public void addGpsHandler(AsynchronousGpsHandler nmeaHandler) {
		nmeaMessageProcessor.addHandler(nmeaHandler);
	}
	
	
	/**
	 * Removes the GpsHandler.
	 *
	 * @param nmeaHandler the gps handler
	 * @return true, if successfull
	 */
	public boolean removeGpsHandler(AsynchronousGpsHandler nmeaHandler) {
		if (nmeaHandler == this) {
			return false;
		}
		return nmeaMessageProcessor.removeHandler(nmeaHandler);
	}
	
	
	/**
	 * Clear gps handlers.
	 */
	public void clearGpsHandlers() {
		nmeaMessageProcessor.clearHandlers();
		nmeaMessageProcessor.addHandler(this);
	}
	
	
	/* (non-Javadoc)
	 * @see com.telvovan.gps.AsynchronousGpsHandler#handleGps(com.telvovan.gps.GpsInformation)
	 */
	@Override
	public void handleGps(GpsInformation gpsInfo) {
		lastGpsInfo = gpsInfo;
	}
	
	
	/**
	 * Returns the last received GpsInformation.
	 *
	 * @return the last received gps information
	 */
	public GpsInformation getLastGpsInformation() {
		return lastGpsInfo;
	}
	
	
	/**
	 * The Class GpsSourceReader reads GPS Information from the 
	 * socket and handles it in a separate thread.
	 */
	protected class GpsSourceReader implements Runnable {

		
		/**
		 * Instantiates a new gps source reader.
		 */
		public GpsSourceReader() { /* nothing to do */ }
		
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			System.out.println("started gps source reader task...");
			while (running && ((socket != null) && socket.isConnected())) {
				try {
				    String line = reader.readLine();
				    // end of stream - the server closed the connection
				    if (line == null) {
				    	break;
				    }
				    nmeaMessageProcessor.handleLine(line);
				} catch (IOException e) {
				    e.printStackTrace();
				    System.err.println("error reading gps line");
				    break;
				} catch (Exception e) {
				    e.printStackTrace();
				    System.err.println("error reading gps line");
				}
			}
			System.out.println("ended gps source reader task...");
		}
		
	}
}
