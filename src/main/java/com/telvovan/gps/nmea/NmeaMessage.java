package com.telvovan.gps.nmea;

import com.telvovan.gps.BasicGpsInformation;

/**
 * Abstract super-class for NMEA messages.
 * 
 */
public abstract class NmeaMessage {		
	
	public static final boolean DEBUG = false;

	/**
	 * Attempts to parse the given line into an NMEA message object.
	 * 
	 * @param line a String of a line read from the GPS.
	 * 
	 * @return NmeaMessage the proper NmeaMessage subclass or 
	 * null if the line wasn't parseable or if we're not 
	 * interested in the headers supplied in the line.
	 */
	public static NmeaMessage parse(String line) {
		// Unknown sentence types yield null. Any parse exception, such as a missing field or a bad
		// number, also yields null, so one bad line never reaches the caller as an exception.
		NmeaMessage nm = null;
		if (line != null) {
			try {
				if (line.startsWith("$GPGGA")) {
					nm = new GpggaMessage(line);
				} else if (line.startsWith("$GPGSA")) {
					nm = new GpgsaMessage(line);
				} else if (line.startsWith("$GPRMC")) {
					nm = new GprmcMessage(line);
				}
			} catch (Exception e) {
				// swallow the exception
			}
		}
		return nm;
	}
	
	public abstract void update(BasicGpsInformation gpsInfo);
}
