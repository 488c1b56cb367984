/*
 * Stores a license key string in the app's SharedPreferences and checks it against the device. A
 * key passes isKeyValid when it equals SPECIAL or the lowercase hex SHA-1 of the uppercase device
 * serial followed by PRIVATE_KEY. The static helpers chain from getSha1HashStr through computeSha1
 * and digest to toHashStr.
 */
package com.telvovan.mobile.sa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Formatter;

public class LManager {
	protected Context context;

	public static final String SPECIAL = "SPECIAL_KEY_PLACEHOLDER";
	
	private static final String ERA_LIC_PREFS_NAME = "elp";
	private static final String ERA_LIC_PREF_KEY = "elpk";
	private static final String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";

	public LManager(Context context) {
		this.context = context;
	}

	/**
	 * commit writes synchronously, so the key is persisted when this returns.
	 */
	public void storeLicKey(String key) {
		SharedPreferences settings = context.getSharedPreferences(
				ERA_LIC_PREFS_NAME, 0);
		SharedPreferences.Editor prefsEd = settings.edit();
		prefsEd.putString(ERA_LIC_PREF_KEY, key);
		prefsEd.commit();
	}

	/**
	 * Returns an empty string when no key has been stored.
	 */
	public String getStoredLicKey() {
		SharedPreferences settings = context.getSharedPreferences(
				ERA_LIC_PREFS_NAME, 0);
		String key = settings.getString(ERA_LIC_PREF_KEY, "");

		return key;
	}

	public String getDeviceSerialNumber() {
		return Build.SERIAL.toUpperCase();
	}

	public boolean isKeyValid() {
		return isKeyValid(getStoredLicKey());
	}

	/**
	 * Only null is rejected up front; any other string is compared against both accepted values.
	 */
	public boolean isKeyValid(String keyStr) {
		if (keyStr == null) {
			return false;
		} else {
			String testKey = getSha1HashStr(getDeviceSerialNumber() + PRIVATE_KEY);

			if (testKey.equals(keyStr) || keyStr.equals(SPECIAL)) {
				return true;
			} else {
				return false;
			}
		}
	}

	protected static byte[] computeSha1(byte[] convertme) {
		MessageDigest sha1 = null;
		byte[] retVal = null;

		try {
			sha1 = MessageDigest.getInstance("SHA-1");
			retVal = digest(convertme, sha1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Returns null for null or empty input, or when the digest throws.
	 */
	protected static byte[] digest(byte[] convertme, MessageDigest impl) {
		byte[] output = null;
		if (convertme != null && convertme.length > 0) {
			int len = convertme.length;

			try {
				impl.update(convertme, 0, len);
				output = impl.digest();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return output;
	}

	/**
	 * Writes two lowercase hex digits per byte, so a 20-byte SHA-1 becomes 40 characters; null or
	 * empty input gives an empty string.
	 */
	public static String toHashStr(byte[] ba) {
		String retStr = "";

		if (ba == null || ba.length == 0) {
			return retStr;
		}

		Formatter formatter = new Formatter();
		for (byte b : ba) {
			formatter.format("%02x", b);
		}

		try {
			retStr = formatter.toString();
		} finally {
			formatter.close();
		}

		return retStr;
	}

	/**
	 * Converts the string to bytes with the platform default charset.
	 */
	public static String getSha1HashStr(String convertme) {
		return getSha1HashStr(convertme.getBytes());
	}

	public static String getSha1HashStr(byte[] convertme) {
		return toHashStr(computeSha1(convertme));
	}

}
