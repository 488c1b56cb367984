package com.telvovan.sa.util;

/*
 * controls the parameters of a frequency sweep; providers
 * that do not support sweeping return null instead
 */
public interface SweepController
{
	/**
	 * Frequencies and rates are long, like the center frequency and sample rate of
	 * FFTDataController.
	 */
	long getEndFrequency();
	void setEndFrequency(long endFrequency);
	
	long getStartFrequency();
	void setStartFrequency(long startFrequency);
	
	long getStepSize();
	void setStepSize(long stepSize);
	
	long getSampleRate();
	void setSampleRate(long sampleRate);
	
	boolean isRunning();
	
	void start();
	void stop();
}
