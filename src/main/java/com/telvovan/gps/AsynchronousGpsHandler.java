package com.telvovan.gps;

/**
 * Receives GPS information as it becomes available.
 */
public interface AsynchronousGpsHandler {
	public void handleGps(GpsInformation gpsInfo);
}
