package com.telvovan.srfs.client.source.signal.matchstiq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.srfs.client.SrfsClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient.DataFlowMode;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient.PreselectFilter;

/**
 * An SRFS client for a Matchstiq device.  Enables access to Matchstiq-specific services.
 * 
 *
 */
public interface MatchstiqClient extends SrfsClient {
	/**
	 * Gets the pre-select filter currently in use.
	 * 
	 * @return the pre-select filter currently in use.
	 * @throws CommandFailedException
	 */
	public PreselectFilter getPreselectFilter() throws CommandFailedException;

	/**
	 * Sets the pre-select filter to use in the next acquisition.
	 * 
	 * @param preselectFilter - pre-select filter to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setPreselectFilter(PreselectFilter preselectFilter) throws CommandFailedException;

	/**
	 * Gets the low-pass filter bandwidth currently in use.
	 * 
	 * @return the low-pass filter bandwidth currently in use.
	 * @throws CommandFailedException
	 */
	public int getLowPassFilterBandwidth() throws CommandFailedException;

	/**
	 * Sets the low-pass filter bandwidth to use in the next acquisition.
	 * 
	 * @param lowpassFilterBandwidth - low-pass filter bandwidth to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setLowPassFilterBandwidth(int lowpassFilterBandwidth) throws CommandFailedException;

	/**
	 * Gets the VGA1 gain currently in use.
	 * 
	 * @return the VGA1 gain currently in use.
	 * @throws CommandFailedException
	 */
	public int getRxVga1Gain() throws CommandFailedException;

	/**
	 * Sets the VGA1 gain to use in the next acquisition.
	 * 
	 * @param rxVga1Gain - VGA1 gain to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setRxVga1Gain(int rxVga1Gain) throws CommandFailedException;

	/**
	 * Gets the VGA2 gain currently in use.
	 * 
	 * @return the VGA2 gain currently in use.
	 * @throws CommandFailedException
	 */
	public int getRxVga2Gain() throws CommandFailedException;

	/**
	 * Sets the VGA2 gain to use in the next acquisition.
	 * 
	 * @param rxVga2Gain - VGA2 gain to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setRxVga2Gain(int rxVga2Gain) throws CommandFailedException;

	/**
	 * Gets the second LNA gain currently in use.
	 * 
	 * @return the second LNA gain currently in use.
	 * @throws CommandFailedException
	 */
	public int getSecondLnaGain() throws CommandFailedException;

	/**
	 * Sets the second LNA gain to use in the next acquisition.
	 * 
	 * @param secondLnaGain - second LNA gain to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setSecondLnaGain(int secondLnaGain) throws CommandFailedException;

	/**
	 * Gets the step attenuation currently in use.
	 * 
	 * @return the step attenuation currently in use.
	 * @throws CommandFailedException
	 */
	public double getStepAttenuation() throws CommandFailedException;

	/**
	 * Sets the step attenuation to use in the next acquisition.
	 * 
	 * @param stepAtten - step attenuation to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setStepAttenuation(double stepAtten) throws CommandFailedException;

	/**
	 * Gets a value indicating whether the low noise amplifier at the front end of the Matchstiq3 is enabled.
	 * 
	 * @return true if the Matchstiq3 FrontEndBoard is enabled.
	 * @throws CommandFailedException
	 */
	public boolean isFrontLnaEnabled() throws CommandFailedException;

	/**
	 * Sets a value indicating whether the low noise amplifier at the front end of the Matchstiq3 is enabled.
	 * 
	 * @param frontLnaEnabled - boolean value to set
	 * @throws CommandFailedException
	 */
	public void setFrontLnaEnabled(boolean frontLnaEnabled) throws CommandFailedException;

	/**
	 * Gets the warp voltage currently in use.
	 * 
	 * @return the warp voltage currently in use.
	 * @throws CommandFailedException
	 */
	public int getWarpVoltage() throws CommandFailedException;

	/**
	 * Sets the warp voltage to use in the next acquisition.
	 * 
	 * @param warpVoltage - warp voltage to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setWarpVoltage(int warpVoltage) throws CommandFailedException;

	/**
	 * Indicates whether decimation is available for the current configuration.
	 * 
	 * @return true if the current configuration supports decimation.
	 */
	public boolean isDecimationAvailable();

	/**
	 * Gets the decimation in effect when acquiring data.
	 * 
	 * @return the decimation value in effect when acquiring data.
	 * @throws CommandFailedException 
	 */
	public int getDecimation() throws CommandFailedException;

	/**
	 * Sets the decimation to apply on the next acquisition.
	 * 
	 * @param decimation - The decimation to use in the next acquisition.
	 * @throws CommandFailedException if an error occurs while attempting to set the decimation value.
	 */
	public void setDecimation(int decimation) throws CommandFailedException;

	/**
	 * Gets the Rx path.
	 * 
	 * @return the Rx path.
	 * @throws CommandFailedException 
	 */
	public int getRxPath() throws CommandFailedException;

	/**
	 * Sets the Rx path.
	 * 
	 * @param rxPath - An integer value identifying the Rx path to use for Rx acquisition.
	 * @throws CommandFailedException 
	 */
	public void setRxPath(int rxPath) throws CommandFailedException;

	/**
	 * Gets the MatchstiqRxConfig currently in use.
	 * 
	 * @return the MatchstiqRxConfig currently in use.
	 * @throws CommandFailedException 
	 */
	public MatchstiqRxConfig getConfiguration() throws CommandFailedException;

	/**
	 * Sets the MatchstiqRxConfig currently in use.
	 * 
	 * @param config The MatchstiqRxConfig to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setConfiguration(MatchstiqRxConfig config) throws CommandFailedException;

	/**
	 * Returns true if a GPS fix was acquired at the time of its inclusion.
	 * 
	 * @return true if a GPS fix has been acquired.
	 * @throws CommandFailedException 
	 */
	public boolean isGpsFixAcquired() throws CommandFailedException;

	/**
	 * Returns the temperature.
	 * 
	 * @return the temperature.
	 * @throws CommandFailedException 
	 */
	public int getTemp() throws CommandFailedException;
	
	/**
	 * Sets the data flow mode, either block or continuous.
	 * 
	 * Once set, the data flow mode remains until it is changed.
	 * 
	 * @param dataFlowMode the data flow mode.
	 * @throws CommandFailedException if the command fails for any reason.
	 */
	public void setDataFlowMode(DataFlowMode dataFlowMode) throws CommandFailedException;
	
	/**
	 * Gets the data flow mode, either block or continuous.
	 * 
	 * Once set, the data flow mode remains until it is changed.
	 * 
	 * @return the data flow mode.
	 * @throws CommandFailedException if the command fails for any reason.
	 */
	public DataFlowMode getDataFlowMode() throws CommandFailedException;
}
