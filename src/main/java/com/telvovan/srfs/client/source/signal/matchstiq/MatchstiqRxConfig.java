package com.telvovan.srfs.client.source.signal.matchstiq;

import com.telvovan.srfs.client.source.signal.BasicRxConfig;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient.PreselectFilter;

/**
 * Container class providing a snapshot of a Matchstiq configuration.
 * 
 *
 */
public class MatchstiqRxConfig extends BasicRxConfig {
	/**
	 * This class only stores values and does no range checks. A new instance holds 0, 0.0, false
	 * and a null preselect filter until each field is set.
	 */
	protected double stepAttenuation;

	protected int secondLnaGain;
	protected boolean frontLnaEnabled;

	protected int rxvga1Gain;
	protected int rxvga2Gain;
	/**
	 * Stored in the same integer form that is sent as rx_lpf, e.g. 750000 at the minimum the
	 * command client allows.
	 */
	protected int rxLowpassFilter;
	/**
	 * Null when the device reported a filter name that no enum constant matches, e.g. an older
	 * band label below ICD 0.2.
	 */
	protected PreselectFilter preselectFilter;
	
	protected int warpVoltage;
	
	/**
	 * Filled by both getConfiguration methods, but setConfiguration does not send it.
	 */
	protected int rxPath;

	/**
	 * Gets the preselect filter.
	 * 
	 * @return the preselect filter.
	 */
	public PreselectFilter getPreselectFilter() {
		return preselectFilter;
	}

	/**
	 * Sets the preselect filter.
	 * 
	 * @param preselectFilter
	 */
	public void setPreselectFilter(PreselectFilter preselectFilter) {
		this.preselectFilter = preselectFilter;
	}

	/**
	 * Gets the Rx low-pass filter bandwidth.
	 * 
	 * @return the Rx low-pass filter bandwidth.
	 */
	public int getRxLowpassFilter() {
		return rxLowpassFilter;
	}

	/**
	 * Sets the Rx low-pass filter.
	 * 
	 * @param rxLowpassFilter
	 */
	public void setRxLowpassFilter(int rxLowpassFilter) {
		this.rxLowpassFilter = rxLowpassFilter;
	}

	/**
	 * Gets the VGA1 gain.
	 * 
	 * @return the VGA1 gain.
	 */
	public int getRxvga1Gain() {
		return rxvga1Gain;
	}

	/**
	 * Sets the VGA1 gain.
	 * 
	 * @param rxvga1Gain
	 */
	public void setRxvga1Gain(int rxvga1Gain) {
		this.rxvga1Gain = rxvga1Gain;
	}

	/**
	 * Gets the VGA2 gain.
	 * 
	 * @return the VGA2 gain.
	 */
	public int getRxvga2Gain() {
		return rxvga2Gain;
	}

	/**
	 * Sets the VGA2 gain.
	 * 
	 * @param rxvga2Gain
	 */
	public void setRxvga2Gain(int rxvga2Gain) {
		this.rxvga2Gain = rxvga2Gain;
	}

	/**
	 * Gets the second LNA gain.
	 * 
	 * @return the second LNA gain.
	 */
	public int getSecondLnaGain() {
		return secondLnaGain;
	}

	/**
	 * Sets the second LNA gain.
	 * 
	 * @param secondLnaGain
	 */	
	public void setSecondLnaGain(int secondLnaGain) {
		this.secondLnaGain = secondLnaGain;
	}

	/**
	 * Gets the step attenuation.
	 * 
	 * @return the step attenuation.
	 */
	public double getStepAttenuation() {
		return stepAttenuation;
	}

	/**
	 * Sets the step attenuation.
	 * 
	 * @param stepAttenuation
	 */
	public void setStepAttenuation(double stepAttenuation) {
		this.stepAttenuation = stepAttenuation;
	}

	/**
	 * Gets a value indicating whether the FrontEndBoard front-end LNA is enabled.
	 * 
	 * @return true if the front-end LNA is enabled, otherwise false.
	 */
	public boolean isFrontLnaEnabled() {
		return frontLnaEnabled;
	}

	/**
	 * Sets a value indicating whether the FrontEndBoard front-end LNA is enabled.
	 * 
	 * @param frontLnaEnabled - if true, the front-end LNA is enabled, otherwise false.
	 */
	public void setFrontLnaEnabled(boolean frontLnaEnabled) {
		this.frontLnaEnabled = frontLnaEnabled;
	}

	/**
	 * Gets the warp voltage.
	 * 
	 * @return the warp voltage.
	 */
	public int getWarpVoltage() {
		return warpVoltage;
	}

	/**
	 * Sets the warp voltage.
	 * 
	 * @param warpVoltage
	 */
	public void setWarpVoltage(int warpVoltage) {
		this.warpVoltage = warpVoltage;
	}
	
	/**
	 * Gets the Rx path.
	 * 
	 * @return the Rx path.
	 */
	public int getRxPath() {
		return rxPath;
	}

	/**
	 * Sets the Rx path.
	 * 
	 * @param rxPath
	 */
	public void setRxPath(int rxPath) {
		this.rxPath = rxPath;
	}
}
