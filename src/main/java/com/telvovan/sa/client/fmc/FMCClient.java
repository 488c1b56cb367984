/*
 * Extends SAClient with baseband gain, baseband filter bandwidth, RF gain and IQ calibration. Each
 * setting comes with an is...Supported query that callers can check before getting or setting it.
 */
package com.telvovan.sa.client.fmc;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.SAClient;

public interface FMCClient extends SAClient
{
	public int getBasebandGain() throws CommandFailedException;
	public void setBasebandGain(int gainDb) throws CommandFailedException;
	public boolean isBasebandGainSupported();
	
	public long getBasebandFilterBw() throws CommandFailedException;
	public void setBasebandFilterBw(long bwHz) throws CommandFailedException;
	public boolean isBasebandFilterBwSupported();
	
	public float getRfGain() throws CommandFailedException;
	public void setRfGain(float gain) throws CommandFailedException;
	public boolean isRfGainSupported();
	
	/**
	 * Unlike the gain and filter accessors, the IQ calibration calls declare no
	 * CommandFailedException.
	 */
	public boolean isIqCalSupported();
	public boolean isIqCalEnabled();
	public void setIqCalEnabled(boolean enabled);
	
	public boolean isCenterFrequencySupported();
	public boolean isSampleRateSupported();
	
	public boolean isConfigurationSupported();
}
