package com.telvovan.map;

/**
 * This is a null implementation of a basic map interface to avoid naughty null
 * pointer exceptions when doing map control segments.
 *
 */
public class NullBasicMap implements BasicEpiqMap {

	/**
	 * Always returns null, so callers must still check the view before using it.
	 */
	@Override public Object getView() {
			return null;
	}
	@Override public void gotoLocation(double lat, double lon) {}	

}
