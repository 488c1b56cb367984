package com.telvovan.mobile.tech;

//! A class to represent channels.
/*!
 * A class that defines a single WCDMA channel.  It is adaptable to all UMTS technologies.
 */
public class UMTSChannel extends Channel {    
    
    //! Construct a UMTS channel.
    public UMTSChannel(int channel, long centerFrequency) {
        super(channel, centerFrequency);
    }
    
    //! Copy constructor.
    public UMTSChannel(Channel copyChannel) {
        super(copyChannel);
    }
    
    //! Copy constructor.
    public UMTSChannel(UMTSChannel copyChannel) {
        super(copyChannel);
    }
    
    //! Returns the bandwidth of the UMTS channel.
    public int getBandwidth() {
        // 3.84 MHz is wider than the 200 kHz gap between UMTS channel centers, so neighbouring
        // channels overlap.
        return 3840000;
    }
    
    //! Returns a flag that shows if this channel is active which means power threshold has been tripped.
    public boolean isActive() {
        // The comparison is strict, so a reading of exactly -85 counts as inactive.
        return channelPower > -85.0f;
    }
    
    //! Returns the technology name.
    public String getTechnologyName() {
        return "UMTS";
    }
    
    //! Returns the technology type enum.
    public TechnologyType getTechnologyType() {
        return TechnologyType.UMTS;
    }    
}
