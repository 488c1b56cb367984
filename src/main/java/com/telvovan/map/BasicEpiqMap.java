package com.telvovan.map;

/**
 * This interface is a common interface that will
 * be implemented by many devices based on their
 * basic capabilities.
 * 
 * The purpose of having this is to allow low level
 * interaction with the map from tasks or activities
 * that belong to the core library, prior to augmented
 * devices.
 *
 */
public interface BasicEpiqMap {
	
	/**
	 * Get the view corrisponding to the map.
	 * @return Returns the view
	 */
	public Object getView();
	
	/**
	 * Goto the following coordinates
	 * @param lat The latitude (deg)
	 * @param lon The longitude (deg)
	 */
	public void gotoLocation(double lat, double lon);

}
