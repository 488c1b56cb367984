package com.telvovan.mobile.tech;

//! A class to represent GSM technology.
public class GSMTechnology extends Technology<GSMChannel> {    
    
    //! Construct a GSM technology channel set.
    public GSMTechnology() {
        // Create each channel set for the GSM technology standard.
        ChannelSet<GSMChannel> gsm850 = new ChannelSet<GSMChannel>("GSM850");
        ChannelSet<GSMChannel> gsm900 = new ChannelSet<GSMChannel>("GSM900");
        ChannelSet<GSMChannel> dcs1800 = new ChannelSet<GSMChannel>("DCS1800");
        ChannelSet<GSMChannel> gsm1900 = new ChannelSet<GSMChannel>("PCS1900");
        
        // Create the GSM850 channel set for GSM-850.
        long center = 0;
        for(int i = 128; i <= 251; i++) {
            // The offset is (i - 127), so channel 128 lands at 869.2 MHz and channel 251 at 893.8
            // MHz.
            center = 869000000 + (i - 127)*200000;
            GSMChannel ch = new GSMChannel(i, center);
            gsm850.add(ch);
        }
        add(gsm850);
        
        // Create the GSM900 channel set for GSM-900.
        for(int i = 0; i <= 124; i++) {
            // Channel 0 lands exactly at 935 MHz and channel 124 at 959.8 MHz.
            center = 935000000 + (i+0)*200000;
            GSMChannel ch = new GSMChannel(i, center);
            gsm900.add(ch);
        }
        // Channels 975-1023 cover 925.2-934.8 MHz, below channel 0, so this set is not in
        // frequency order.
        for(int i = 975; i <= 1023; i++) {
            center = 925000000 + (i - 974)*200000;
            GSMChannel ch = new GSMChannel(i, center);
            gsm900.add(ch);
        }
        add(gsm900);
        
        // Create the DCS1800 channel set for GSM-1800.
        for(int i = 512; i <= 885; i++) {
            // Channel 512 lands at 1805.2 MHz and 885 at 1879.8 MHz. The sum is computed in int
            // before widening, so it must stay below 2147483647.
            center = 1805000000 + (i - 511)*200000;
            GSMChannel ch = new GSMChannel(i, center);
            dcs1800.add(ch);
        }
        add(dcs1800);
        
        // Create the GSM1900 channel set for GSM-1900.
        for(int i = 512; i <= 810; i++) {
            // Reuses channel numbers 512-810 from DCS1800, so a number alone does not identify a
            // channel. The top sum of 1989.8 MHz still fits in int.
            center = 1930000000 + (i - 511)*200000;
            GSMChannel ch = new GSMChannel(i, center);
            gsm1900.add(ch);
        }
        add(gsm1900);
    }
    
    //! Returns the user friendly name of this technology.
    public String getName() {
        return "GSM";
    }
    
    //! Returns the type enum for this technology.
    public TechnologyType getType() {
        return TechnologyType.GSM;
    }    
}
