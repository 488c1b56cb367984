package com.telvovan.mobile.tech;

//! A class to represent WCDMA technology.
/*!
 * Channel center frequency in MHz is the channel number divided by five.
 */
public class UMTSTechnology extends Technology<UMTSChannel> {
    
    //! Construct a UMTS technology channel set.
    public UMTSTechnology() {
        // Create each channel set for the UMTS technology standard.
        ChannelSet<UMTSChannel> umts850 = new ChannelSet<UMTSChannel>("UMTS850");
        // GSMTechnology also uses the name PCS1900, so a set name alone does not say which
        // technology it belongs to.
        ChannelSet<UMTSChannel> umts1900 = new ChannelSet<UMTSChannel>("PCS1900");
        ChannelSet<UMTSChannel> umts2100 = new ChannelSet<UMTSChannel>("IMT2100");
        
        // Create the UMTS850 channel set for UMTS-850.
        long center = 0;
        for(int i = 4346; i <= 4469; i++) {
            // The channel number divided by five gives MHz: 4346 is 869.2 MHz and 4469 is 893.8
            // MHz. One fifth of a MHz is 200000 Hz, so integer multiplication gives exact hertz.
            center = i * 200000L;
            UMTSChannel ch = new UMTSChannel(i, center);
            umts850.add(ch);
        }
        add(umts850);
        
        // Create the UMTS1900 channel set for UMTS-1900.
        for(int i = 9662; i <= 9938; i++) {
            // 9662 gives 1932.4 MHz and 9938 gives 1987.6 MHz.
            center = i * 200000L;
            UMTSChannel ch = new UMTSChannel(i, center);
            umts1900.add(ch);
        }
        add(umts1900);
        
        // Create the UMTS2100 channel set for UMTS-2100.
        for(int i = 10562; i <= 10838; i++) {
            // 10562 gives 2112.4 MHz and 10838 gives 2167.6 MHz.
            center = i * 200000L;
            UMTSChannel ch = new UMTSChannel(i, center);
            umts2100.add(ch);
        }
        add(umts2100);
    }
    
    //! Returns the user friendly name of this technology.
    public String getName() {
        return "UMTS";
    }
    
    //! Returns the type enum for this technology.
    public TechnologyType getType() {
        return TechnologyType.UMTS;
    }
}
