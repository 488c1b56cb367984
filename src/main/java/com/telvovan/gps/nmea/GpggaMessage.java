/*
 * Parses one GGA sentence into a time of day, position, fix quality, satellite count, HDOP and
 * altitude, then writes them into a BasicGpsInformation through update. All parsing happens in the
 * constructor. A wrong prefix throws IllegalArgumentException, and a missing or malformed field
 * throws from the parse call. main prints sample sentences.
 */
package com.telvovan.gps.nmea;

import com.telvovan.gps.BasicGpsInformation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Parses out a Global Positioning System Fix Data NMEA message.
 * 
 */
public class GpggaMessage extends NmeaMessage {
	protected long time;
	protected double lat;
	protected double lon;
	protected int fixQuality;
	protected int satCount;
	protected double hdop;
	protected double alt;
	
	public GpggaMessage(String msg) throws IllegalArgumentException {
		if ((msg == null) || (! msg.startsWith("$GPGGA"))) {
			throw new IllegalArgumentException("Invalid GPGGA Message");
		}
		String[] tokens = msg.split(",");
		
		// time
		GregorianCalendar gc = new GregorianCalendar();
		String timeStr = tokens[1];
		// The zone is set first so the hour, minute and second fields are read as GMT. The date
		// and milliseconds are never set and keep the calendar's current-time values.
		gc.setTimeZone(TimeZone.getTimeZone("GMT"));
		gc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
		gc.set(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
		gc.set(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
		time = gc.getTimeInMillis();

		lat = NmeaUtil.parseLatitude(tokens[2], tokens[3]);
		lon = NmeaUtil.parseLongitude(tokens[4], tokens[5]);
		fixQuality = Integer.parseInt(tokens[6]);
		satCount = Integer.parseInt(tokens[7]);
		hdop = Double.parseDouble(tokens[8]);
		// Tokens 9 and 10 hold altitude and unit. A shorter sentence leaves altitude as
		// NEGATIVE_INFINITY, which differs from the 0 that parseElevation returns for an empty
		// value.
		if (tokens.length >= 11) {
			alt = NmeaUtil.parseElevation(tokens[9], tokens[10]);
		} else {
			alt = Double.NEGATIVE_INFINITY;
		}
	}
	
	public long getTime() {
		return time;
	}
	
	public double getLatitude() {
		return lat;
	}
	
	public double getLongitude() {
		return lon;
	}
	
	public int getFixQuality() {
		return fixQuality;
	}
	
	public int getSatCount() {
		return satCount;
	}
	
	public double getHdop() {
		return hdop;
	}
	
	public double getAlt() {
		return alt;
	}
	
	/**
	 * Each sentence that fails to parse has its stack trace printed, and the loop moves on to the
	 * next one.
	 */
	public static void main(String[] args) {
		String[] test = {
			"$GPGGA,194700.000,3905.2277,N,08421.6010,W,1,10,0.8,228.1,M,-33.8,M,,0000*67",
			"$GPGGA,194702.000,3905.2277,N,08421.6010,W,1,10,0.8,228.1,M,-33.8,M,,0000*65",
			"$GPGGA,120047.000,0000.0000,N,00000.0000,E,0,00,0.0,0.0,M,0.0,M,,0000*6D",
			"$GPGGA,120101.000,0000.0000,N,00000.0000,E,0,00,0.0,0.0,M,0.0,M,,0000*6E"
			};
		SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		for (String s : test) {
			try {
				System.out.println("> " + s);
				GpggaMessage gpgga = new GpggaMessage(s);
				System.out.println("FIX:  " + gpgga.getFixQuality());
				System.out.println("Time: " + timeFormat.format(new Date(gpgga.getTime())));
				System.out.println("Loc:  " + gpgga.getLatitude() + ", " + gpgga.getLongitude());
				System.out.println("Alt:  " + gpgga.getAlt());
				System.out.println("Sats: " + gpgga.getSatCount());
				System.out.println("HDOP: " + gpgga.getHdop());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void update(BasicGpsInformation gpsInfo) {
		// time
		gpsInfo.setFixAvailable((fixQuality >= 1));
		gpsInfo.setTime(time);
		
		// location
		if (gpsInfo.isFixAvailable()) {
			gpsInfo.setLatitude(lat);
			gpsInfo.setLongitude(lon);
			gpsInfo.setAltitude(alt);
		}
		
		// sat, hdop
		gpsInfo.setSatelliteCount(satCount);
		// An HDOP of 0.0, as no-fix sentences carry, is treated as absent and leaves any earlier
		// HDOP in place.
		if (hdop != 0.0) {
			gpsInfo.setHdop(hdop);
		}
	}	
}
