package com.telvovan.mobile.tech;

//! A class to represent WIFI technology.
/*!
 * WIFI technology definitions.
 */
public class WifiTechnology extends Technology<WifiChannel> {
        
    //! Constructor.
    public WifiTechnology() {
        // Create each channel set for the WIFI technology standard.
        ChannelSet<WifiChannel> channels = new ChannelSet<WifiChannel>("US 802.11bg");
        
        // Channels 1-13 have centers spaced 5 MHz apart.
        long center = 0;
        for(int i = 1; i <= 13; i++) {
            // The base is above int range, so the long literal is needed. Channel 1 lands at 2412
            // MHz and channel 13 at 2472 MHz.
            center = 2412000000L + (i-1)*WifiChannel.CHANNEL_SPACING;
            WifiChannel ch = new WifiChannel(i, center);
            channels.add(ch);
        }
  
        // Channel 14 lies outside the regular spacing.
        channels.add(new WifiChannel(14, 2484000000L));
        
        // Channel 14 sits 12 MHz above channel 13, so the set's centers run from 2412 to 2484 MHz.
        add(channels);
    }
    
    //! Returns the user friendly name of this technology.
    public String getName() {
        return "WiFi";
    }
    
    //! Returns the type enum for this technology.
    public TechnologyType getType() {
        return TechnologyType.WIFI;
    }   
}
