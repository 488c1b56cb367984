package com.telvovan.gps.nmea;

import com.telvovan.gps.AsynchronousGpsHandler;
import com.telvovan.gps.BasicGpsInformation;
import com.telvovan.gps.GpsHandlerList;
import com.telvovan.gps.GpsInformation;

import java.util.EnumMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This guy basically provides some buffers for line 
 * input and GpsInformation output.
 * 
 * It has to create one thread to process the lines 
 * wherein other threads can "feed" it. This thread
 * parses out lines and creates GpsInformation objects 
 * from the lines.
 * 
 * It also has to create one thread to dispatch the 
 * GpsInformation objects out to any registered 
 * listeners.
 * 
 * It has a list of registered listeners. For each
 * GpsInformation object it creates it sends that 
 * object out to ALL registered listeners on a single 
 * thread.
 * 
 */		
public class NmeaMessageProcessor {

	protected GpsHandlerList gpsHandlers = new GpsHandlerList();
	/**
	 * Both queues hold at most 100 items. add throws when a queue is full, so overflow drops data
	 * rather than blocking the producer.
	 */
	protected ArrayBlockingQueue<String> lineQueue = new ArrayBlockingQueue<String>(100);
	protected ArrayBlockingQueue<GpsInformation> gpsQueue = new ArrayBlockingQueue<GpsInformation>(100);
	/**
	 * Every field starts requested, so a fixed record is complete only once all checked fields are
	 * present.
	 */
	protected EnumMap<NmeaField, Boolean> requestedFieldMap = new EnumMap<NmeaField, Boolean>(NmeaField.class);
	
	protected Thread nmeaParserThread;
	protected Thread gpsInformationDispatcherThread;
	protected boolean running = false;
	
	// if this many millis have passed since the current message was 
	// started we won't combine the newly parsed info with it
	protected long maxCoalesceTime = 3000;
	
	public NmeaMessageProcessor() {
		running = true;
		
		NmeaField[] fields = NmeaField.values();
		for (NmeaField f : fields) {
			requestedFieldMap.put(f, true);
		}
	}
	
	public void addHandler(AsynchronousGpsHandler handler) {
		gpsHandlers.add(handler);
	}
	
	public boolean removeHandler(AsynchronousGpsHandler handler) {
		return gpsHandlers.remove(handler);
	}
	
	public void clearHandlers() {
		gpsHandlers.clear();
	}
	
	/**
	 * Starts both threads.
	 */
	public void start() {
		running = true;
		// Lines queued before start are discarded, but gpsQueue keeps whatever is still in it.
		lineQueue.clear();
		nmeaParserThread = new Thread(new NmeaParserTask());
		nmeaParserThread.start();
		gpsInformationDispatcherThread = new Thread(new GpsInformationDispatcher());
		gpsInformationDispatcherThread.start();
	}
	
	/**
	 * Stops both threads.
	 */
	public void shutdown() {
		// The interrupts wake both threads from their timed polls, so they see running is false
		// and exit.
		running = false;
		if (nmeaParserThread != null) {
			nmeaParserThread.interrupt();
		}
		
		if (gpsInformationDispatcherThread != null) {
			gpsInformationDispatcherThread.interrupt();
		}
		
		if (lineQueue != null) {
			lineQueue.clear();
		}
	}
	
	/**
	 * Handle the given line of NMEA.  This method doesn't block.
	 */
	public void handleLine(String line) {
		if ((line != null) && (lineQueue != null)) {
			try {
				// A full queue throws here, and the line is dropped instead of blocking the
				// reader.
				lineQueue.add(line);
			} catch (Exception e) {
				System.out.println("NmeaMessageProcessor line queue must be full");
			}
		}
	}

	/**
	 * Returns true if no fix is available, or if all of the requested 
	 * fields are available.
	 */
	protected boolean isMessageComplete(BasicGpsInformation info) {
		if (info == null) {
			return false;
		}

		// A no-fix record is complete at once, because its position fields will never fill in.
		if (! info.isFixAvailable()) {
			return true;
		}
		
		if (requestedFieldMap.get(NmeaField.TIME) && (! info.isTimeAvailable())) {
			return false;
		}		
		if (requestedFieldMap.get(NmeaField.LATITUDE) && (! info.isLatitudeAvailable())) {
			return false;
		}
		if (requestedFieldMap.get(NmeaField.LONGITUDE) && (! info.isLongitudeAvailable())) {
			return false;
		}
		if (requestedFieldMap.get(NmeaField.ALTITUDE) && (! info.isAltitudeAvailable())) {
			return false;
		}
		if (requestedFieldMap.get(NmeaField.SATELLITE_COUNT) && (! info.isSatelliteCountAvailable())) {
			return false;
		}
		if (requestedFieldMap.get(NmeaField.PDOP) && (! info.isPdopAvailable())) {
			return false;
		}
		if (requestedFieldMap.get(NmeaField.HDOP) && (! info.isHdopAvailable())) {
			return false;
		}
		if (requestedFieldMap.get(NmeaField.VDOP) && (! info.isVdopAvailable())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Parses lines and creates GpsInformation objects from those lines.
	 */
	protected class NmeaParserTask implements Runnable {
		protected BasicGpsInformation currentMessage = null;
		protected long currentMessageStartTime = 0;
		protected long lastNoFixMessageTime = 0;
		
		public NmeaParserTask() {};
		
		@Override
		public void run() {
			System.out.println("Starting NmeaParserTask...");
			while (running) {
				try {
					String line = null;
					try {
						// The timeout bounds how long a stop goes unnoticed if the interrupt is
						// missed. Once a line arrives, the queue is drained before polling again.
						line = lineQueue.poll(10000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						// interrupted; the running flag is checked below
					}
					
					if (running) {
						if (line != null) {
							do {
								process(line);
								line = lineQueue.poll();
							} while (line != null);
						} 
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("NmeaParserTask exiting.");
		}
		
		protected void process(String line) {
			NmeaMessage nm = NmeaMessage.parse(line);
			if (nm != null) {
				// Starts a new record when none is open or the open one is older than
				// maxCoalesceTime, so sentences far apart are not merged. Example: with 3000 ms, a
				// sentence arriving 3.5 s after the record began starts a fresh one.
				if ((currentMessage == null) // 
						|| (System.currentTimeMillis() - currentMessageStartTime > maxCoalesceTime)) {
					currentMessage = new BasicGpsInformation();
					currentMessageStartTime = System.currentTimeMillis();
				}
				nm.update(currentMessage);
				if (isMessageComplete(currentMessage)) {
					// Avoid throwing too many no-fix messages at everyone -- 
					// avoid sending them more than 1 per second.
					if ((currentMessage.isFixAvailable()) // 
							|| (System.currentTimeMillis() - lastNoFixMessageTime > 1000)) {
						// The throttle clock advances only for no-fix records that carry a time.
						if ((! currentMessage.isFixAvailable()) && (currentMessage.isTimeAvailable())) {
							lastNoFixMessageTime = System.currentTimeMillis();
						}
						// A no-fix record without a time is never sent, but it is still reset
						// below.
						if (currentMessage.isFixAvailable() || currentMessage.isTimeAvailable()) {
							try {
								gpsQueue.add(currentMessage);
							} catch (Exception e) {
								System.err.println("gpsQueue must be full!");
								e.printStackTrace();
							}
						}
					}
					// Completed records are handed off and never reused; the next sentence opens a
					// new one.
					currentMessage = null;
				}
			}
		}
	}

	/**
	 * Runs through the gpsQueue and reports all gpsInfo objects to all listeners.
	 */
	protected class GpsInformationDispatcher implements Runnable {
		protected ExecutorService pool = Executors.newSingleThreadExecutor();
		
		public GpsInformationDispatcher() {};
		
		@Override
		public void run() {
			System.out.println("Starting GpsInformationDispatcher...");
			while (running) {
				GpsInformation gpsInfo = null;
				try {
					gpsInfo = gpsQueue.poll(2000, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					// interrupted; the running flag is checked below
				}

				try {
					if (running) {
						do {
							// On a timeout an empty record is reported, so handlers hear something
							// about every 2 s even when no sentences arrive.
							if (gpsInfo == null) {
								report(new BasicGpsInformation());
							} else {
								report(gpsInfo);
								gpsInfo = gpsQueue.poll();
							}
						} while ((gpsInfo != null) && (running));				
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			pool.shutdown();
			System.out.println("GpsInformationDispatcher exiting.");
		}
		
		public void report(final GpsInformation gpsInfo) {
			// The single-thread executor runs handlers one at a time in queue order, off this
			// thread. A slow handler delays later reports but not the draining of gpsQueue.
			pool.submit(new Runnable() {
				@Override
				public void run() {
					gpsHandlers.handleGps(gpsInfo);
				}
			});
		}
	}
}
