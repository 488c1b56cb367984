package com.telvovan.mobile.tech;

import com.telvovan.mobile.standard.LTEBand;

//! A class to represent LTE technology.
/*!
 * Contains the definition for an LTE technology standard, built from the
 * bands in LTEBand.
 * Requires: LTEBand, ChannelSet, LTEChannel
 */
public class LTETechnology extends Technology<LTEChannel> {    
    
    //! Construct a LTE technology channel set.
    public LTETechnology() {
        
        // Add 10 MHz Bandwidth Channels
        LTEBand[] bands = LTEBand.values();
        // First pass: one set per band with 10 MHz channels that are active above -90.
        for(LTEBand b : bands) {
            // Create a new channel set for each band.
            ChannelSet<LTEChannel> set = new ChannelSet<LTEChannel>(b.getName());
            
            // Fill the channel set with channels from that band.
            for(int ch=b.getLowerDownlinkChannel(); ch<=b.getUpperDownlinkChannel(); ch++){
                // Both channel limits are inclusive, and every downlink number in the band becomes
                // a channel.
                set.add(new LTEChannel(ch, b.downlinkChannelToFrequency(ch), 10000000, -90));
            }
            
            // Add the channel set to the technology model.
            add(set);
        }       
        
        // Add 5 MHz Bandwidth Channels
        bands = LTEBand.values();
        // Second pass over the same bands adds a parallel set with the " (5MHz)" suffix, active
        // above -80. Each channel number therefore appears twice, and bands that yield no channels
        // are dropped by add.
        for(LTEBand b : bands) {
            // Create a new channel set for each band.
            ChannelSet<LTEChannel> set = new ChannelSet<LTEChannel>(b.getName()+" (5MHz)");
            
            // Fill the channel set with channels from that band.
            for(int ch=b.getLowerDownlinkChannel(); ch<=b.getUpperDownlinkChannel(); ch++){
                set.add(new LTEChannel(ch, b.downlinkChannelToFrequency(ch), 5000000, -80));
            }
            
            // Add the channel set to the technology model.
            add(set);
        }       
    }
    
    //! Returns the user friendly name of this technology.
    public String getName() {
        return "LTE";
    }
    
    //! Returns the type enum for this technology.
    public TechnologyType getType() {
        return TechnologyType.LTE;
    }       
}
