/*
 * Mutable holder for one Rx channel's settings, adding gain, LNA, preselect, attenuation, filter,
 * path and warp fields to those inherited from BasicRxConfig.
 * MaveriqRxCommandClient.getConfiguration fills the gain mode, rx gain, both LNA flags and step
 * attenuation from controller replies. The setters copy values as given, with no range or null
 * checks.
 */
package com.telvovan.srfs.client.source.signal.maveriq;

import com.telvovan.srfs.client.source.signal.BasicRxConfig;

public class MaveriqRxConfig extends BasicRxConfig {
	
	/**
	 * Set from a case-insensitive match of the channel's gain_mode value against "automatic"; any
	 * other value reads as manual.
	 */
	protected boolean automaticGainControlEnabled;
	protected int rxGain;
	
	protected boolean lna1Enabled;
	protected boolean lna2Enabled;
	
	/**
	 * Stays null unless a caller sets it, because neither getConfiguration in
	 * MaveriqRxCommandClient fills it.
	 */
	protected MaveriqRxCommandClient.PreselectFilter preselectFilter;
	
	protected int rxLowpassFilter;
	
	protected int rxPath;
	
	protected int rxvga1Gain;
	
	protected int rxvga2Gain;
	
	protected double stepAttenuation;
	
	/**
	 * Not filled by getConfiguration, so it reads 0 unless set; 0 lies below the client's warp
	 * voltage minimum of 683, so it cannot be a device value.
	 */
	protected int warpVoltage;
	
	public MaveriqRxConfig() {
		super();
	}
	
	public boolean isAutomaticGainControlEnabled() {
		return automaticGainControlEnabled;
	}
	
	public void setAutomaticGainControlEnabled(boolean automaticGainControlEnabled) {
		this.automaticGainControlEnabled = automaticGainControlEnabled;
	}
	
	public int getRxGain() {
		return rxGain;
	}
	
	public void setRxGain(int rxGain) {
		this.rxGain = rxGain;
	}
	
	public boolean isLna1Enabled() {
		return lna1Enabled;
	}
	
	public void setLna1Enabled(boolean lna1Enabled) {
		this.lna1Enabled = lna1Enabled;
	}
	
	public boolean isLna2Enabled() {
		return lna2Enabled;
	}
	
	public void setLna2Enabled(boolean lna2Enabled) {
		this.lna2Enabled = lna2Enabled;
	}
	
	public MaveriqRxCommandClient.PreselectFilter getPreselectFilter() {
		return preselectFilter;
	}
	
	public void setPreselectFilter(MaveriqRxCommandClient.PreselectFilter preselectFilter) {
		this.preselectFilter = preselectFilter;
	}
	
	public int getRxLowpassFilter() {
		return rxLowpassFilter;
	}
	
	public void setRxLowpassFilter(int rxLowpassFilter) {
		this.rxLowpassFilter = rxLowpassFilter;
	}
	
	public int getRxvga1Gain() {
		return rxvga1Gain;
	}
	
	public void setRxvga1Gain(int rxvga1Gain) {
		this.rxvga1Gain = rxvga1Gain;
	}
	
	public int getRxvga2Gain() {
		return rxvga2Gain;
	}
	
	public void setRxvga2Gain(int rxvga2Gain) {
		this.rxvga2Gain = rxvga2Gain;
	}
	
	public double getStepAttenuation() {
		return stepAttenuation;
	}
	
	public void setStepAttenuation(double stepAttenuation) {
		this.stepAttenuation = stepAttenuation;
	}
	
	public int getWarpVoltage() {
		return warpVoltage;
	}
	
	public void setWarpVoltage(int warpVoltage) {
		this.warpVoltage = warpVoltage;
	}
	
	public int getRxPath() {
		return rxPath;
	}
	
	public void setRxPath(int rxPath) {
		this.rxPath = rxPath;
	}
}
