package com.telvovan.mobile.tech;

//! A class to represent channels.
/*!
 * A class that defines a single GSM channel.  It is adaptable to all GSM technologies.
 */
public class GSMChannel extends Channel {
    
    //! Construct a GSM channel.
    public GSMChannel(int channel, long centerFrequency) {
        super(channel, centerFrequency);
    }
    
    //! Copy constructor.
    public GSMChannel(Channel copyChannel) {
        super(copyChannel);
    }
    
    //! Copy constructor.
    public GSMChannel(GSMChannel copyChannel) {
        super(copyChannel);
    }
    
    //! Returns the bandwidth of the GSM channel.
    public int getBandwidth() {
        // Matches the 200 kHz step between channel centers in GSMTechnology, so neighbouring
        // channels touch without overlapping.
        return 200000;
    }
    
    //! Returns a flag that shows if this channel is active which means power threshold has been tripped.
    public boolean isActive() {
        // The comparison is strict, so a reading of exactly -80 counts as inactive.
        return channelPower > -80.0f;
    }
    
    //! Returns the technology name.
    public String getTechnologyName() {
        return "GSM";
    }

    //! Returns the technology type enum.
    public TechnologyType getTechnologyType() {
        return TechnologyType.GSM;
    }
}
