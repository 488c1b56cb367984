package com.telvovan.mobile.tech;

//! A class to represent channels.
/*!
 * A class that defines a single LTE channel.
 */
public class LTEChannel extends Channel {
    //! Bandwidth of the LTE channel.
    protected int bandwidth = 10000000;
    
    //! Min magnitude power threshold for channel to be active.
    protected int activeThreshold = -85;
    
    /**
     * Keeps the field defaults of 10 MHz bandwidth and a -85 threshold.
     */
    public LTEChannel(int channel, long centerFrequency){
        super(channel, centerFrequency);
    }
    
    public LTEChannel(int channel, long centerFrequency, int bandwidth) {
        // The superclass also gets the bandwidth, but getBandwidth returns only this class's own
        // copy.
        super(channel, centerFrequency, bandwidth);
        this.bandwidth = bandwidth;
    }
    
    public LTEChannel(int channel, long centerFrequency, int bandwidth, int activeThreshold) {
        super(channel, centerFrequency, bandwidth);
        this.bandwidth = bandwidth;
        this.activeThreshold = activeThreshold;
    }
    
    //! Copy constructor.
    public LTEChannel(Channel copyChannel) {
        super(copyChannel);
        if (copyChannel instanceof LTEChannel) {
            this.bandwidth = ((LTEChannel) copyChannel).bandwidth;
            this.activeThreshold = ((LTEChannel) copyChannel).activeThreshold;
        }
    }
    
    //! Copy constructor.
    public LTEChannel(LTEChannel copyChannel) {
        this((Channel) copyChannel);
    }
    
    public int getBandwidth() {
        return bandwidth;
    }
    
    //! Returns a flag that shows if this channel is active which means power threshold has been tripped.
    public boolean isActive() {
        // The comparison is strict: float power against an int threshold.
        return channelPower > activeThreshold;
    }
    
    //! Returns the technology name.
    public String getTechnologyName() {
        return "LTE";
    }
    
    //! Returns the technology type enum.
    public TechnologyType getTechnologyType() {
        return TechnologyType.LTE;
    }       
}
