package com.telvovan.gps;

/**
 * A GpsInformation that is filled in field by field. A new one has nothing available and no fix;
 * each setX makes isXAvailable() true.
 */
public class BasicGpsInformation implements GpsInformation {
	protected boolean fixAvailable = false;
	protected long time;
	protected boolean timeAvailable = false;
	protected double latitude;
	protected boolean latitudeAvailable = false;
	protected double longitude;
	protected boolean longitudeAvailable = false;
	protected double altitude;
	protected boolean altitudeAvailable = false;
	protected double heading;
	protected boolean headingAvailable = false;
	protected double speed;
	protected boolean speedAvailable = false;
	protected int satelliteCount;
	protected boolean satelliteCountAvailable = false;
	protected double hdop;
	protected boolean hdopAvailable = false;
	protected double vdop;
	protected boolean vdopAvailable = false;
	protected double pdop;
	protected boolean pdopAvailable = false;

	public BasicGpsInformation() {
	}

	@Override
	public boolean isFixAvailable() {
		return fixAvailable;
	}

	public void setFixAvailable(boolean fixAvailable) {
		this.fixAvailable = fixAvailable;
	}

	@Override
	public boolean isTimeAvailable() {
		return timeAvailable;
	}

	@Override
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
		this.timeAvailable = true;
	}

	@Override
	public boolean isLatitudeAvailable() {
		return latitudeAvailable;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
		this.latitudeAvailable = true;
	}

	@Override
	public boolean isLongitudeAvailable() {
		return longitudeAvailable;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
		this.longitudeAvailable = true;
	}

	@Override
	public boolean isAltitudeAvailable() {
		return altitudeAvailable;
	}

	@Override
	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
		this.altitudeAvailable = true;
	}

	@Override
	public boolean isHeadingAvailable() {
		return headingAvailable;
	}

	@Override
	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
		this.headingAvailable = true;
	}

	@Override
	public boolean isSpeedAvailable() {
		return speedAvailable;
	}

	@Override
	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
		this.speedAvailable = true;
	}

	@Override
	public boolean isSatelliteCountAvailable() {
		return satelliteCountAvailable;
	}

	@Override
	public int getSatelliteCount() {
		return satelliteCount;
	}

	public void setSatelliteCount(int satelliteCount) {
		this.satelliteCount = satelliteCount;
		this.satelliteCountAvailable = true;
	}

	@Override
	public boolean isHdopAvailable() {
		return hdopAvailable;
	}

	@Override
	public double getHdop() {
		return hdop;
	}

	public void setHdop(double hdop) {
		this.hdop = hdop;
		this.hdopAvailable = true;
	}

	@Override
	public boolean isVdopAvailable() {
		return vdopAvailable;
	}

	@Override
	public double getVdop() {
		return vdop;
	}

	public void setVdop(double vdop) {
		this.vdop = vdop;
		this.vdopAvailable = true;
	}

	@Override
	public boolean isPdopAvailable() {
		return pdopAvailable;
	}

	@Override
	public double getPdop() {
		return pdop;
	}

	public void setPdop(double pdop) {
		this.pdop = pdop;
		this.pdopAvailable = true;
	}
}
