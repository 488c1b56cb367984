/*
 * Parses an RMC sentence into a full GMT timestamp built from its time and date fields, plus a
 * validity flag, position, speed in metres per second and heading. update then writes these into a
 * BasicGpsInformation. All parsing happens in the constructor, so a malformed sentence fails there
 * with an exception. main prints sample sentences.
 */
package com.telvovan.gps.nmea;

import com.telvovan.gps.BasicGpsInformation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Parses out a Recommended Minimum Specific GNS Data NMEA message.
 * 
 */
public class GprmcMessage extends NmeaMessage {
	protected long time;
	protected boolean fixValid;
	protected double lat;
	protected double lon;
	protected double speed;
	protected double heading;
	
	public GprmcMessage(String msg) throws IllegalArgumentException {
		if ((msg == null) || (! msg.startsWith("$GPRMC"))) {
			throw new IllegalArgumentException("Invalid GPGSA Message");
		}
		String[] tokens = msg.split(",");
		
		// time
		GregorianCalendar gc = new GregorianCalendar();
		String timeStr = tokens[1];
		// Token 9 holds the date as ddmmyy, so this sentence gives a complete timestamp, not just
		// a time of day.
		String dataStr = tokens[9];
		gc.setTimeZone(TimeZone.getTimeZone("GMT"));
		gc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
		gc.set(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
		gc.set(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
		gc.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dataStr.substring(0, 2)));
		// Calendar months count from 0, so a month field of 01 becomes 0, which is January.
		gc.set(Calendar.MONTH, Integer.parseInt(dataStr.substring(2, 4)) - 1);
		// Only two year digits are sent, so yy becomes 20yy.
		gc.set(Calendar.YEAR, Integer.parseInt(dataStr.substring(4, 6)) + 2000);
		// The millisecond field is never set and keeps its value from when the calendar was
		// created.
		time = gc.getTimeInMillis();
		
		// Status "A" marks valid data. Any other value, such as "V", is stored as no fix.
		fixValid = tokens[2].equalsIgnoreCase("A");
		lat = NmeaUtil.parseLatitude(tokens[3], tokens[4]);
		lon = NmeaUtil.parseLongitude(tokens[5], tokens[6]);
		// Speed arrives in knots and is stored in metres per second, so 10 knots becomes about
		// 5.144.
		speed = NmeaUtil.knoteToMetersPerSecond(Double.parseDouble(tokens[7]));
		heading = Double.parseDouble(tokens[8]);
	}
	
	public long getTime() {
		return time;
	}
	
	public boolean isFixValid() {
		return fixValid;
	}
	
	public double getLatitude() {
		return lat;
	}
	
	public double getLongitude() {
		return lon;
	}
	
	public double getSpeed() {
		return speed;
	}
	
	public double getHeading() {
		return heading;
	}
	
	public static void main(String[] args) {
		String[] test = {
			"$GPRMC,210142.000,A,3905.2277,N,08421.6010,W,000.0,151.5,110712,,,A*7B",
			"$GPRMC,210200.000,A,3905.2277,N,08421.6010,W,000.0,151.5,110712,,,A*7E",
			"$GPRMC,210202.000,A,3905.2277,N,08421.6010,W,000.0,151.5,110712,,,A*7C",
			"$GPRMC,210203.000,A,3905.2277,N,08421.6010,W,000.0,151.5,110712,,,A*7D",
			"$GPRMC,120057.000,V,0000.0000,N,00000.0000,E,000.0,000.0,280606,,,N*7D",
			"$GPRMC,120100.000,V,0000.0000,N,00000.0000,E,000.0,000.0,280606,,,N*7E",
			"$GPRMC,120101.000,V,0000.0000,N,00000.0000,E,000.0,000.0,280606,,,N*7F"
			};
		SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		for (String s : test) {
			try {
				System.out.println("> " + s);
				GprmcMessage gpgga = new GprmcMessage(s);
				System.out.println("Time:    " + timeFormat.format(new Date(gpgga.getTime())));
				System.out.println("Valid:   " + gpgga.isFixValid());
				System.out.println("Loc:     " + gpgga.getLatitude() + ", " + gpgga.getLongitude());
				System.out.println("Speed:   " + gpgga.getSpeed());
				System.out.println("Heading: " + gpgga.getHeading());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Time is copied even without a valid fix. Position, speed and heading are copied only when
	 * the status was valid, and altitude is left untouched.
	 */
	@Override
	public void update(BasicGpsInformation gpsInfo) {
		// time
		gpsInfo.setFixAvailable(fixValid);
		gpsInfo.setTime(time);
		
		// location
		if (gpsInfo.isFixAvailable()) {
			gpsInfo.setLatitude(lat);
			gpsInfo.setLongitude(lon);
			gpsInfo.setSpeed(speed);
			gpsInfo.setHeading(heading);
		}
	}	
}
