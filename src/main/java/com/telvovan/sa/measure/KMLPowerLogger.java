/*
 * Writes received-power readings as a KML document of point placemarks on external storage. start
 * opens a timestamped file and writes the header plus one icon style per whole dBm in a range. add
 * appends one placemark per reading, and close writes the footer. start must succeed before add or
 * close, since both use the writer it creates.
 */
package com.telvovan.sa.measure;

import android.graphics.Color;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class KMLPowerLogger {

	public static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss");
	public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	/**
	 * Opened by start with autoflush, and reset to null if start fails.
	 */
	protected PrintWriter writer = null;
	
	protected String name = null;
	protected float minPower = 0f;
	protected float maxPower = 0f;

	protected void writeHeader() {
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.println("<kml xmlns=\"http://earth.google.com/kml/2.2\">");
		writer.println("<Document>");
		writer.println(String.format("<name>%s</name>", name));
		
		prepopulateStyles();
	}
	
	protected void prepopulateStyles() {		
		// Writes one style per integer from the truncated minimum up to the maximum, so -140 to
		// -40 writes 101 styles.
		for(int p=(int)minPower; p<=maxPower; p++) {
			writer.println(String.format("<Style id=\"%s\"><IconStyle><color>%s</color></IconStyle></Style>", getStyleId(p), getColorString(p)));
		}
	}
	
	/**
	 * Truncates toward zero and prefixes the sign, so -85.6 gives s_neg85 and 12.0 gives s_pos12.
	 * Placemarks refer to these ids.
	 */
	protected static String getStyleId(float power) {
		return String.format("s_%s%s", (power<0f?"neg":"pos"), Integer.toString((int)power));
	}
	
	/**
	 * Maps power linearly onto hue over -160 to -50 dBm, from blue at 240 degrees down to red at
	 * 0, with values above -50 capped at red. For example, -105 gives a magnitude of 0.5 and hue
	 * 120, full green. The result is in KML's alpha, blue, green, red order.
	 */
	protected static String getColorString(float power) {
		float minPower = -160;
		float maxPower = -50;
		float diff = maxPower-minPower;
		float mag = (power-minPower)/diff;
		if(mag > 1.0f) mag = 1.0f;
		
		int magColor = Color.HSVToColor(255, new float[]{(1.0f-mag)*240.0f, 1.0f, 1.0f});
		int alpha = Color.alpha(magColor);
		int red = Color.red(magColor);
		int green = Color.green(magColor);
		int blue = Color.blue(magColor);
		
		//aabbggrr
		return new StringBuilder().append(toHexByteString(alpha)).append(toHexByteString(blue)).append(toHexByteString(green)).append(toHexByteString(red)).toString();
	}
	
	/**
	 * Returns exactly two uppercase hex digits: 5 becomes 05, and any longer string keeps only its
	 * last two digits.
	 */
	protected static String toHexByteString(int b) {
		String s = Integer.toHexString(b).toUpperCase();
		while (s.length()<2) {
			s = "0"+s;
		}
		if(s.length() > 2) {
			s = s.substring(s.length()-2);
		}
		return s;
	}

	protected void writeFooter() {
		writer.println("</Document>");
		writer.println("</kml>");
		writer.flush();
	}

	public void start(String name) throws IOException {
		start(name, -140, -40);
	}

	public void start(String name, float minPower, float maxPower) throws IOException {
		this.name = name;
		this.minPower = minPower;
		this.maxPower = maxPower;
		
		File root = Environment.getExternalStorageDirectory();
		try {
			if (!root.canWrite()) {
				throw new IOException("External storage directory is not writeable!");
			}
			// The file name is built from the current time, to the second, under an era folder.
			// mkdirs creates that folder if needed.
			File file = new File(root, String.format("/era/%s_era.kml", FILE_NAME_FORMAT.format(System.currentTimeMillis())));
			file.getParentFile().mkdirs();
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			writer = new PrintWriter(os, true);

			writeHeader();
		} catch (IOException ioe) {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
			writer = null;
			throw ioe;
		}
	}

	public void close() {
		writeFooter();
		try {
			writer.close();
		} catch (Exception e) {
		}
	}

	public void add(double lat, double lon, float power) {
		add(lat, lon, 0, power);
	}

	public void add(double lat, double lon, double alt, float power) {
		add(System.currentTimeMillis(), lat, lon, alt, power);
	}

	public void add(long timestamp, double lat, double lon, double alt, float power) {
		writer.print("<Placemark>");
		writer.print(String.format("<name>%s</name>", Integer.toString((int)power)));
		writer.print(String.format("<description>%s</description>", TIMESTAMP_FORMAT.format(timestamp)));
		writer.print(String.format("<styleUrl>#%s</styleUrl>", getStyleId(power)));
		// KML lists longitude before latitude, and the US locale keeps a dot as the decimal
		// separator.
		writer.print(String.format(Locale.US, "<Point><coordinates>%f,%f,%f</coordinates></Point>", lon, lat, alt));
		writer.println("</Placemark>");
		// Flushing after each placemark keeps the file current while logging continues.
		writer.flush();
	}
}
