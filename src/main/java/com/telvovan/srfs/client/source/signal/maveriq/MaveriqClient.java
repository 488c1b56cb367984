/*
 * Declares the operations a Maveriq receiver client offers beyond SrfsClient. These cover reading
 * and writing the receive configuration, automatic gain control, two LNA stages, gain, bandwidth,
 * step attenuation, preselect filter, warp voltage, decimation, data flow mode, and local DC
 * offset, plus GPS-fix and temperature status. Many settings come as a pair of overloads, one
 * without a channel and one taking a channel string. Most methods declare CommandFailedException;
 * the local DC offset pair, isDecimationAvailable and getAvailableChannels declare no checked
 * exception.
 */
package com.telvovan.srfs.client.source.signal.maveriq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.srfs.client.SrfsClient;

public interface MaveriqClient extends SrfsClient
{
    public abstract MaveriqRxConfig getConfiguration () throws CommandFailedException;
    public abstract void setConfiguration (MaveriqRxConfig config) throws CommandFailedException;
    
    /**
     * Each AGC, LNA, gain, attenuation and preselect accessor below has a second overload that
     * takes a channel string.
     */
    public abstract boolean isAutomaticGainControlEnabled () throws CommandFailedException;
    public abstract boolean isAutomaticGainControlEnabled (String channel) throws CommandFailedException;
    public abstract void setAutomaticGainControlEnabled (boolean enable) throws CommandFailedException;
    public abstract void setAutomaticGainControlEnabled (boolean enable, String channel) throws CommandFailedException;
    
    public abstract boolean isLna1Enabled () throws CommandFailedException;
    public abstract boolean isLna1Enabled (String channel) throws CommandFailedException;
    public abstract void setLna1Enabled (boolean enable) throws CommandFailedException;
    public abstract void setLna1Enabled (boolean enable, String channel) throws CommandFailedException;

    public abstract boolean isLna2Enabled () throws CommandFailedException;
    public abstract boolean isLna2Enabled (String channel) throws CommandFailedException;
    public abstract void setLna2Enabled (boolean enable) throws CommandFailedException;
    public abstract void setLna2Enabled (boolean enable, String channel) throws CommandFailedException;
    
    /**
     * The getter is named getGain while its setter is setRxGain; the two form one pair despite the
     * differing names.
     */
    public abstract int getGain () throws CommandFailedException;
    public abstract int getGain (String channel) throws CommandFailedException;
    public abstract void setRxGain (int gain) throws CommandFailedException;
    public abstract void setRxGain (int gain, String channel) throws CommandFailedException;
    
    /**
     * Bandwidth exists only in the per-channel form and is a long, unlike the int gain values.
     * Although declared without abstract, as an interface method it is still public and abstract.
     */
    public long getBandwidth (String channel) throws CommandFailedException;
    public void setBandwidth (long bandwidth, String channel) throws CommandFailedException;

    public abstract double getStepAttenuation () throws CommandFailedException;
    public abstract double getStepAttenuation (String channel) throws CommandFailedException;
    public abstract void setStepAttenuation (double stepAtten) throws CommandFailedException;
    public abstract void setStepAttenuation (double stepAtten, String channel) throws CommandFailedException;
 
    public abstract MaveriqRxCommandClient.PreselectFilter getPreselectFilter () throws CommandFailedException;
    public abstract MaveriqRxCommandClient.PreselectFilter getPreselectFilter (String channel) throws CommandFailedException;
    public abstract void setPreselectFilter (MaveriqRxCommandClient.PreselectFilter filter) throws CommandFailedException;
    public abstract void setPreselectFilter (MaveriqRxCommandClient.PreselectFilter filter, String channel) throws CommandFailedException;
    
    /**
     * Warp voltage has no per-channel overload, and neither do decimation or data flow mode below.
     */
    public abstract int getWarpVoltage () throws CommandFailedException;
    public abstract void setWarpVoltage (int warpVoltage) throws CommandFailedException;
    
    public abstract int getDecimation () throws CommandFailedException;
    public abstract void setDecimation (int decimation) throws CommandFailedException;
    
    public abstract void setDataFlowMode (MaveriqRxCommandClient.DataFlowMode mode) throws CommandFailedException;
    public abstract MaveriqRxCommandClient.DataFlowMode getDataFlowMode () throws CommandFailedException;
    
    public abstract boolean isGpsFixAcquired () throws CommandFailedException;

    public abstract int getTemp () throws CommandFailedException;
    
    /**
     * Exists only per channel, and declares no CommandFailedException, so implementations cannot
     * throw that checked exception from it.
     */
    public boolean isLocalDcOffsetEnabled (String channel);
    public void setLocalDcOffsetEnabled (boolean enable, String channel);
    
    public abstract boolean isDecimationAvailable ();
    
    /**
     * Returns the channel names as an array and declares no checked exception.
     */
    public abstract String[] getAvailableChannels ();
}
