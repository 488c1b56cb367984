/*
 * Holds Sidekiq receiver settings on top of the inherited BasicRxConfig fields that
 * SidekiqRxCommandClient fills in: frequency, sample rate, bandwidth, decimation and power
 * calibration. Only the gain mode and gain have accessors here; the other hardware fields are
 * protected, so only subclasses and classes in the same package can reach them.
 */
package com.telvovan.srfs.client.source.signal.sidekiq;

import com.telvovan.srfs.client.source.signal.BasicRxConfig;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient;

public class SidekiqRxConfig extends BasicRxConfig {
    protected boolean automaticGainControlEnabled;
    protected boolean frontLnaEnabled;
    protected MatchstiqRxCommandClient.PreselectFilter preselectFilter;
    protected int rxGain;
    protected int rxvga1Gain;
    protected int rxvga2Gain;

    protected int rxPath;
    protected int rxLowpassFilter;
    protected int secondLnaGain;
    protected int warpVoltage;
    protected double stepAttenuation;

    public boolean isAutomaticGainControlEnabled() {
        return automaticGainControlEnabled;
    }

    public void setAutomaticGainControlEnabled(boolean automaticGainControlEnabled) {
        this.automaticGainControlEnabled = automaticGainControlEnabled;
    }

    public int getRxGain() {
        return rxGain;
    }

    public void setRxGain(int gain) {
        this.rxGain = gain;
    }
}
