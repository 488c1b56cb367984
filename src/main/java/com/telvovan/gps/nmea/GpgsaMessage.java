/*
 * Parses a GSA sentence for its fix mode and its PDOP, HDOP and VDOP values, and writes them into
 * a BasicGpsInformation through update. It carries no time or position.
 */
package com.telvovan.gps.nmea;

import com.telvovan.gps.BasicGpsInformation;

/**
 * Parses out a GPS DOP and active satellites NMEA message.
 * 
 */
public class GpgsaMessage extends NmeaMessage {
	protected int threeDFix;
	protected double pdop;
	protected double hdop;
	protected double vdop;
	
	public GpgsaMessage(String msg) throws IllegalArgumentException {
		if ((msg == null) || (! msg.startsWith("$GPGSA"))) {
			throw new IllegalArgumentException("Invalid GPGSA Message");
		}
		// Cuts the last three characters, expected to be the "*hh" checksum, so the final token is
		// a bare number. For example, "...,2.8,1.2,2.5*3A" ends in "2.5".
		String[] tokens = msg.substring(0, msg.length() - 3).split(",");
		
		threeDFix = Integer.parseInt(tokens[2]);
		// The three DOPs are counted from the end, so they are found however many satellite-ID
		// fields come before them.
		pdop = Double.parseDouble(tokens[tokens.length - 3]);
		hdop = Double.parseDouble(tokens[tokens.length - 2]);
		vdop = Double.parseDouble(tokens[tokens.length - 1]);
	}
	
	public int get3DFix() {
		return threeDFix;
	}
	
	public double getPdop() {
		return pdop;
	}
	
	public double getHdop() {
		return hdop;
	}
	
	public double getVdop() {
		return vdop;
	}
	
	public static void main(String[] args) {
		String[] test = {
			"$GPGSA,A,3,07,26,11,17,28,19,01,,,,,,2.8,1.2,2.5*3A",
			"$GPGSA,A,3,07,26,11,17,28,19,01,,,,,,2.8,1.2,2.5*3A",
			"$GPGSA,A,3,26,11,17,28,19,01,,,,,,,3.0,1.5,2.6*30",
			"$GPGSA,A,1,,,,,,,,,,,,,0.0,0.0,0.0*30",
			"$GPGSA,A,1,,,,,,,,,,,,,0.0,0.0,0.0*30"
			};
		for (String s : test) {
			try {
				System.out.println("> " + s);
				GpgsaMessage gpgga = new GpgsaMessage(s);
				System.out.println("FIX:  " + gpgga.get3DFix());
				System.out.println("PDOP: " + gpgga.getPdop());
				System.out.println("HDOP: " + gpgga.getHdop());
				System.out.println("VDOP: " + gpgga.getVdop());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This update never sets time. A DOP of 0.0 counts as absent and keeps the earlier value, and
	 * a mode of 2 or more counts as a fix.
	 */
	@Override
	public void update(BasicGpsInformation gpsInfo) {
		// fix status
		gpsInfo.setFixAvailable((threeDFix >= 2));
		
		// pdop, hdop, vdop
		if (pdop != 0.0) {
			gpsInfo.setPdop(pdop);
		}
		if (hdop != 0.0) {
			gpsInfo.setHdop(hdop);
		}
		if (vdop != 0.0) {
			gpsInfo.setVdop(vdop);
		}
	}	
}
