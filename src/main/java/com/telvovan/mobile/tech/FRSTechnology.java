package com.telvovan.mobile.tech;

//! Definition of the FRS / GMRS technology.
public class FRSTechnology extends Technology<FRSChannel> {
        
    //! Creates the FRS/GMRS technology specification.
    public FRSTechnology() {
        // Create a new FRS US channel set.
        ChannelSet<FRSChannel> channels = new ChannelSet<FRSChannel>("US FRS");
        
        // Add channels 1-7.
        long center = 462562500;
        for(int i = 1; i <= 7; i++) {
            // Channel 1 sits at 462.5625 MHz and each next channel adds 25 kHz, so channel 7 lands
            // at 462.7125 MHz.
            center = 462562500 + (i - 1)*25000;
            channels.add(new FRSChannel(i, center));
        }
  
        // Add channels 8-14.
        for(int i = 8; i <= 14; i++) {
            // Channels 8-14 restart at 467.5625 MHz with the same 25 kHz step, so channel 14 lands
            // at 467.7125 MHz.
            center = 467562500 + (i - 8)*25000;
            channels.add(new FRSChannel(i, center));
        }
        
        add(channels);
    }
    
    //! Returns the user friendly name of this technology.
    public String getName() {
        return "FRS";
    }
    
    //! Returns the type enum for this technology.
    public TechnologyType getType() {
        return TechnologyType.FRS;
    }   
}
