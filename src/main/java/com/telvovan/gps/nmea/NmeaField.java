package com.telvovan.gps.nmea;

/**
 * Enumeration of the parsed GPS fields we're 
 * interested in.
 * 
 */
public enum NmeaField {
	/**
	 * Keys of the requested-field map. FIX_STATUS, SPEED and HEADING are never checked for
	 * completeness.
	 */
	FIX_STATUS,
	TIME,
	LATITUDE,
	LONGITUDE,
	ALTITUDE,
	SPEED,
	HEADING,
	SATELLITE_COUNT,
	PDOP,
	HDOP,
	VDOP
}
