/*
 * Holds one receiver configuration as plain fields with getters and setters and no checks, so
 * SignalCommandClient can pass frequency and sample rate around as a single value.
 */
package com.telvovan.srfs.client.source.signal;

public class BasicRxConfig {

	protected long centerFrequency;
    protected long sampleRate;
    protected long bandwidth;
    /**
     * Power starts uncalibrated with a factor of 0.0, and the flag and factor are set
     * independently, so a factor can be stored while the flag stays false.
     */
    protected boolean isCalibratedPower = false;
    protected double powerCalibrationFactor = 0.0;
    /**
     * Decimation defaults to 1, while every other numeric field starts at zero.
     */
    protected int decimation = 1;
    
    
	public long getCenterFrequency() {
		return centerFrequency;
	}
	
	public void setCenterFrequency(long centerFrequency) {
        this.centerFrequency = centerFrequency;
    }
	
    public long getSampleRate() {
        return sampleRate;
    }
    
    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }
    
    public long getBandwidth() {
        return bandwidth;
    }
    
    public void setBandwidth(long bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setIsCalibratedPower(boolean isCalibratedPowerIn) {
        this.isCalibratedPower = isCalibratedPowerIn;
    }
    
    public boolean isCalibratedPower() {
        return isCalibratedPower;
    }
    
    public void setPowerCalibrationFactor(double powerCalibrationFactor) {
		this.powerCalibrationFactor = powerCalibrationFactor;
    }
    
    public double getPowerCalibrationFactor() {
        return powerCalibrationFactor;
    }

    public int getDecimation() {
        return decimation;
    }

    public void setDecimation(int decimation) {
        this.decimation = decimation;
    }

}
