/*
 * Turns NMEA field text into numbers. Angles in ddmm.mmmm or dddmm.mmmm form become signed decimal
 * degrees, heights become metres and knots become metres per second.
 */
package com.telvovan.gps.nmea;

/**
 * Static utility methods for NMEA messages.
 * 
 */
public class NmeaUtil {
    public static double parseLatitude(String angle, String direction) {
		// Holds the minutes first, then is reused for the result. An empty angle returns 0.0
		// without reading the direction.
		double minutes = 0.0;
		if (angle.length() != 0) {
			if (angle.length() > 2) {
				minutes = Double.parseDouble(angle.substring(2, angle.length()));
			}
			// For example, "4530.0000" with "S" gives 45 + 30/60 = 45.5, which is negated to
			// -45.5.
			double degrees = Double.parseDouble(angle.substring(0, 2)) + (minutes / 60);
			if (direction.equalsIgnoreCase("S")) {
				degrees = -degrees;
			}
			minutes = degrees;
		}
		return minutes;
    }
    
    public static double parseLongitude(String angle, String direction) {
		double minutes = 0.0;
		if (angle.length() != 0) {
			if (angle.length() > 3) {
				minutes = Double.parseDouble(angle.substring(3, angle.length()));
			}
			// Longitude has three degree digits. For example, "12015.0000" with "W" gives -(120 +
			// 15/60) = -120.25.
			double degrees = Double.parseDouble(angle.substring(0, 3)) + (minutes / 60);
			if (direction.equalsIgnoreCase("W")) {
				degrees = -degrees;
			}
			minutes = degrees;
		}
		return minutes;
    }
    
    public static double parseElevation(String height, String units) {
    	// An empty height returns 0 without looking at the units.
    	return height.length() == 0 ? 0 : (Double.parseDouble(height) * unitsToMeters(units)); 
    }
    
    public static double unitsToMeters(String units) {
    	double f;
    	if (units.equals("M")) {
    		f = 1.0;
    	} else if (units.equals("f")) {
    		f = 0.3048;
    	} else if (units.equals("F")) {
    		f = 1.8288;
    	} else {
    		f = 1.0;
    	}
    	return f;
    }
    
    public static double knoteToMetersPerSecond(double knots) {
    	return knots * 0.514444444;
    }
}
