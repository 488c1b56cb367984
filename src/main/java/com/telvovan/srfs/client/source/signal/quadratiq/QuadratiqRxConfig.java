/*
 * Adds Quadratiq receiver settings to BasicRxConfig: gain control, DC offset correction, gain, two
 * LNA switches, preselect filter, step attenuation, warp voltage and a channel name. It only
 * stores values; nothing here validates or sends them. The channel is fixed when the object is
 * built, while the other settings start at Java defaults and change through their setters.
 */
package com.telvovan.srfs.client.source.signal.quadratiq;

import com.telvovan.srfs.client.source.signal.BasicRxConfig;

public class QuadratiqRxConfig extends BasicRxConfig {

    protected boolean automaticGainControlEnabled;
    protected boolean dcOffsetCorrectionEnabled;
    protected int rxGain;
    protected boolean lna1Enabled;
    protected boolean lna2Enabled;
    protected QuadratiqRxCommandClient.PreselectFilter preselectFilter;
    /**
     * Declared here with no getter or setter in this class, so it keeps its default of 0.0 unless
     * code in the package or a subclass writes it.
     */
    protected double stepAttenuation;
    protected int warpVoltage;
    /**
     * Set only by the constructors and given no accessor in this class.
     */
    protected String channel;
    
    /**
     * Delegates to the channel constructor so this path never leaves the channel field null.
     */
    public QuadratiqRxConfig() {
        this("");
    }
    
    public QuadratiqRxConfig(String channel) {
        this.channel = channel;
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

	/**
	 * Stores the parameter in rxGain, which getRxGain returns; no range check is made.
	 */
	public void setRxGain(int gain) {
		this.rxGain = gain;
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

	public QuadratiqRxCommandClient.PreselectFilter getPreselectFilter() {
		return preselectFilter;
	}

	public void setPreselectFilter(QuadratiqRxCommandClient.PreselectFilter preselectFilter) {
		this.preselectFilter = preselectFilter;
	}

	public int getWarpVoltage() {
		return warpVoltage;
	}

	public void setWarpVoltage(int warpVoltage) {
		this.warpVoltage = warpVoltage;
	}
	
    public boolean isDcOffsetCorrectionEnabled() {
        return dcOffsetCorrectionEnabled;
    }

    public void setDcOffsetCorrectionEnabled(boolean dcOffsetEnabled) {
        this.dcOffsetCorrectionEnabled = dcOffsetEnabled;
    }
}
