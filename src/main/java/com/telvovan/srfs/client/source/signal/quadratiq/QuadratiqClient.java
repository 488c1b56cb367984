/*
 * Declares the full command set of a Quadratiq receiver as an extension of SrfsClient, so a caller
 * can read and change its settings without knowing how the commands are carried. Members that take
 * a String channel read or change one named receive channel, and getAvailableChannels returns the
 * names an implementation reports. Members without a channel argument act on the whole receiver:
 * configuration, data flow mode, decimation, 1PPS and reference PLL source, stream id base,
 * network ports, IF output and LED mode. Network settings can be written one value at a time or as
 * one QuadratiqNetworkConfig per chip.
 */
package com.telvovan.srfs.client.source.signal.quadratiq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.srfs.client.SrfsClient;

public interface QuadratiqClient extends SrfsClient {
    
    public QuadratiqRxConfig getConfiguration() throws CommandFailedException;
    
    public QuadratiqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException;
	
	public int getDecimation() throws CommandFailedException;
	
	/**
	 * Gain is only exposed per channel here; it is read with getGain but written with setRxGain,
	 * so a search for a setGain method finds nothing.
	 */
	public int getGain(String channel) throws CommandFailedException;
	
	public QuadratiqRxCommandClient.PpsSource get1PpsSource() throws CommandFailedException;

	public QuadratiqRxCommandClient.PreselectFilter getPreselectFilter(String channel) throws CommandFailedException;
	
	public QuadratiqRxCommandClient.ReferencePllSource getReferencePllSource() throws CommandFailedException;
    
	public int getTemp() throws CommandFailedException;
    
    public int getVitaStreamIdBase() throws CommandFailedException;
    
	public int getWarpVoltage() throws CommandFailedException;
	
    public boolean is1PpsLocked() throws CommandFailedException;

	public boolean isAutomaticGainControlEnabled(String channel) throws CommandFailedException;
    
    /**
     * Unlike most members, this one declares no CommandFailedException, so an implementation
     * cannot report a failed command through that checked exception and must answer from state it
     * already holds or throw an unchecked exception.
     */
    public boolean isDecimationAvailable();
    
    public boolean isDcOffsetCorrectionEnabled(String channel) throws CommandFailedException;
    
    public boolean isExternal10MhzReferencePresent() throws CommandFailedException;
	
	public boolean isGpsFixAcquired() throws CommandFailedException;
	
	public boolean isLna1Enabled(String channel) throws CommandFailedException;
    
    public boolean isLna2Enabled(String channel) throws CommandFailedException;
    
    /**
     * This pair declares no CommandFailedException, while the DC offset correction pair below does
     * declare it.
     */
    public boolean isLocalDcOffsetEnabled(String channel);
    
    public boolean isReferencePllLocked() throws CommandFailedException;	
    
    public void setConfiguration(QuadratiqRxConfig config) throws CommandFailedException;

	public void setDataFlowMode(QuadratiqRxCommandClient.DataFlowMode mode) throws CommandFailedException;
	
    public void setDecimation(int decimation) throws CommandFailedException;
    
    public void set1PpsSource(QuadratiqRxCommandClient.PpsSource source) throws CommandFailedException;
	
    public void setPreselectFilter(QuadratiqRxCommandClient.PreselectFilter filter, String channel) throws CommandFailedException;

    public void setAutomaticGainControlEnabled(boolean enable, String channel) throws CommandFailedException;
    
    public void setDcOffsetCorrectionEnabled(boolean enable, String channel) throws CommandFailedException;
    
    public void setReferencePllSource(QuadratiqRxCommandClient.ReferencePllSource source) throws CommandFailedException;
    
    public void setLna1Enabled(boolean enable, String channel) throws CommandFailedException;
    
    public void setLna2Enabled(boolean enable, String channel) throws CommandFailedException;
    
    public void setLocalDcOffsetEnabled(boolean enabled, String channel);
    
    public void setVitaStreamIdBase(int vitaStreamIdBase) throws CommandFailedException;
    
    public void setWarpVoltage(int warpVoltage) throws CommandFailedException;
    
    public void setRxGain(int gain, String channel) throws CommandFailedException;
    
    /**
     * Port A source address, IP and port are set by three separate calls; QuadratiqNetworkConfig
     * carries these same kinds of values together with a chip id for the bundled chip setters at
     * the end of this interface.
     */
    public void set10GbePortASourceMacAddress(String macAddress) throws CommandFailedException;
    public void set10GbePortASourceIpAddress(String ipAddress) throws CommandFailedException;
    public void set10GbePortASourcePort(int port) throws CommandFailedException;
    
    public void set10GbePortBSourceMacAddress(String macAddress) throws CommandFailedException;
    public void set10GbePortBSourceIpAddress(String ipAddress) throws CommandFailedException;
    public void set10GbePortBSourcePort(int port) throws CommandFailedException;

    public void set10GbePortADestinationMacAddress(String macAddress) throws CommandFailedException;
    public void set10GbePortADestinationIpAddress(String ipAddress) throws CommandFailedException;
    public void set10GbePortADestinationPort(int port) throws CommandFailedException;
    
    /**
     * For port B the destination IP setter is declared before the MAC setter, the reverse of the
     * other three groups; declaration order has no effect on callers.
     */
    public void set10GbePortBDestinationIpAddress(String ipAddress) throws CommandFailedException;

    public void set10GbePortBDestinationMacAddress(String macAddress) throws CommandFailedException;
    public void set10GbePortBDestinationPort(int port) throws CommandFailedException;
    

    /**
     * Declares no checked exception, so callers may use it outside a try block before picking a
     * channel for the channel-taking members.
     */
    public String[] getAvailableChannels();

    public boolean isIfOutputEnabled() throws CommandFailedException;

    public void setIfOutputEnabled(boolean ifOutputEnabled) throws CommandFailedException;

    public String getIfInputChannel() throws CommandFailedException;

    public void setIfInputChannel(String ifInputChannel) throws CommandFailedException;

    public long getIfOutputFrequency() throws CommandFailedException;

    public void setIfOutputFrequency(long ifOutputFrequency) throws CommandFailedException;

    public boolean getUseJumboFrames() throws CommandFailedException;

    public void setUseJumboFrames(boolean useJumboFrames) throws CommandFailedException;

    /**
     * The timestamp is returned as a long; its unit and epoch are decided by the implementation.
     */
    public long getCurrentTimestamp() throws CommandFailedException;

    
    public QuadratiqRxCommandClient.LedMode getLedMode() throws CommandFailedException;

    public void setLedMode(QuadratiqRxCommandClient.LedMode ledMode) throws CommandFailedException;
    
    /**
     * Bandwidth is a long per channel, so values beyond the int range are accepted by the
     * signature.
     */
    public long getBandwidth(String channel) throws CommandFailedException;

    public void setBandwidth(long bandwidth, String channel) throws CommandFailedException;

    /**
     * @return the chipAConfig
     */
    public QuadratiqNetworkConfig getChipANetworkConfiguration()  throws CommandFailedException;

    /**
     * @param chipANetworkConfiguration the chipAConfig to set
     */
    public void setChipANetworkConfiguration(QuadratiqNetworkConfig chipANetworkConfiguration) throws CommandFailedException;

    /**
     * @return the chipBConfig
     */
    public QuadratiqNetworkConfig getChipBNetworkConfiguration() throws CommandFailedException;

    /**
     * @param chipBNetworkConfiguration the chipBConfig to set
     */
    public void setChipBNetworkConfiguration(QuadratiqNetworkConfig chipBNetworkConfiguration) throws CommandFailedException;
}
