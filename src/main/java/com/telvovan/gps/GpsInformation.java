package com.telvovan.gps;

/**
 * One GPS record. Each value is meaningful only when its is...Available() is true.
 */
public interface GpsInformation {
	public boolean isFixAvailable();

	public boolean isTimeAvailable();
	/** GMT milliseconds. */
	public long getTime();

	public boolean isLatitudeAvailable();
	/** Decimal degrees, south negative. */
	public double getLatitude();

	public boolean isLongitudeAvailable();
	/** Decimal degrees, west negative. */
	public double getLongitude();

	public boolean isAltitudeAvailable();
	/** Meters. */
	public double getAltitude();

	public boolean isHeadingAvailable();
	/** Degrees. */
	public double getHeading();

	public boolean isSpeedAvailable();
	/** Meters per second. */
	public double getSpeed();

	public boolean isSatelliteCountAvailable();
	public int getSatelliteCount();

	public boolean isHdopAvailable();
	public double getHdop();

	public boolean isVdopAvailable();
	public double getVdop();

	public boolean isPdopAvailable();
	public double getPdop();
}
