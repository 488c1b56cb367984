package com.telvovan.mobile.tech;

//! A class to represent channels.
/*!
 * A class that defines a single WIFI channel.
 */
public class WifiChannel  extends Channel {    
    //! Channel bandwidth
    public static final int BANDWIDTH = 22000000;
    //! Spacing between adjacent channel centers.
    public static final int CHANNEL_SPACING = 5000000;
    
    //! Construct a Wifi channel.
    public WifiChannel(int channel, long centerFrequency) {
        super(channel, centerFrequency);
    }
    
    //! Copy constructor.
    public WifiChannel(Channel copyChannel) {
        super(copyChannel);
    }
    
    //! Copy constructor.
    public WifiChannel(WifiChannel copyChannel) {
        super(copyChannel);
    }
    
    //! Returns a flag that shows if this channel is active which means power threshold has been tripped.
    public boolean isActive() {
        // The comparison is strict, so a reading of exactly -100 counts as inactive.
        return channelPower > -100.0f;
    }
    
    //! Returns the bandwidth of the WIFI channel.
    public int getBandwidth() {
        // 22 MHz against 5 MHz spacing means adjacent channels overlap. For example, channel 1
        // spans 2401-2423 MHz.
        return BANDWIDTH;
    }
    
    //! Returns the technology name.
    public String getTechnologyName() {
        return "WiFi";
    }
    
    //! Returns the technology type enum.
    public TechnologyType getTechnologyType() {
        return TechnologyType.WIFI;
    }       
}
