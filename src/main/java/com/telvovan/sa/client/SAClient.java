/*
 * Contract for a spectrum-analyser device client: connection and configuration status, raw text
 * commands, tuning with bounds, IQ block size and capture, and GPS. Most queries and changes that
 * reach the device declare CommandFailedException.
 */
package com.telvovan.sa.client;

import com.telvovan.gps.GpsInformation;
import com.telvovan.io.CommandFailedException;
import com.telvovan.tech.rf.IQBlock;

public interface SAClient 
{
	public boolean isConnected();
	public boolean isConfigurationSupported();
	/**
	 * Sends a raw command string and returns the device's reply as text.
	 */
	public String sendCommand(String cmd) throws CommandFailedException;
	public String getApplicationName();
	public String getVersionString() throws CommandFailedException;
	
	public long getCenterFrequency() throws CommandFailedException;
	public void setCenterFrequency(long frequency) throws CommandFailedException;
	public BoundsL getCenterFrequencyBounds();
	
	public long getSampleRate() throws CommandFailedException;
	public void setSampleRate(long sampleRate) throws CommandFailedException;
	public BoundsL getSampleRateBounds();
	
	public long getBandwidth() throws CommandFailedException;
	public void setBandwidth(long bandwidth) throws CommandFailedException;
	
	public boolean isIQBlockSizeConfigurable();
	public int getIQBlockSize();
	public void setIQBlockSize(int numSamples) throws CommandFailedException;
	public IQBlock grabIQ() throws CommandFailedException;
	
	public boolean isGpsCapable();
	public GpsInformation getLastGpsInformation();
}
