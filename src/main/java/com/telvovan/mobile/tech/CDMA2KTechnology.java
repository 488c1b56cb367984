/*
 * Builds CDMA2000 channel plans: eight 450 MHz sets from fixed channel ranges, an 850 MHz set on a
 * 30 kHz raster and a 1900 MHz set on a 50 kHz raster. Frequencies for the 450 MHz sets come from
 * cdma2k450ChannelToFreq, which maps four channel ranges linearly.
 */
package com.telvovan.mobile.tech;

public class CDMA2KTechnology extends Technology<CDMA2KChannel> {
	public CDMA2KTechnology() {
		ChannelSet<CDMA2KChannel> cdma850 = new ChannelSet<CDMA2KChannel>("CDMA850");
		ChannelSet<CDMA2KChannel> cdma1900 = new ChannelSet<CDMA2KChannel>("CDMA1900");
		CDMA2KChannel ch;
		
		this.add(create450Set("CDMA450 A", 146, 275));
		this.add(create450Set("CDMA450 B", 106, 235));
		this.add(create450Set("CDMA450 C", 26, 168));
		this.add(create450Set("CDMA450 D", 564, 681));
		this.add(create450Set("CDMA450 E", 717, 846));
		this.add(create450Set("CDMA450 F", 1823, 1985));
		this.add(create450Set("CDMA450 G", 1266, 1442));
		this.add(create450Set("CDMA450 H", 1070, 1229));
		
		for(int i = 1, offset = 0; i <= 777; i++) {
			long center = 870000000L + ((i+offset)*30000L);
			ch = new CDMA2KChannel(i, center);
			cdma850.add(ch);
		}
		// Channels 1013 to 1023 sit below 870 MHz: channel 1013 gives 870 MHz + (1013 - 1023) * 30
		// kHz = 869.7 MHz.
		for(int i = 1013, offset = -1023; i <= 1023; i++) {
			long center = 870000000L + ((i+offset)*30000L);
			ch = new CDMA2KChannel(i, center);
			cdma850.add(ch);
		}
		this.add(cdma850);
		
		// Channel 25 centers at 1930 MHz + 25 * 50 kHz = 1931.25 MHz.
		for(int i = 25, offset = 0; i <= 1175; i++) {
			long center = 1930000000L + ((i+offset)*50000L);
			ch = new CDMA2KChannel(i, center);
			cdma1900.add(ch);
		}
		this.add(cdma1900);
	}
	
	private static ChannelSet<CDMA2KChannel> create450Set(String name, int start, int end) {
		ChannelSet<CDMA2KChannel> cdma450 = new ChannelSet<CDMA2KChannel>(name);
		CDMA2KChannel ch;
		
		for(int i = start; i <= end; i++) {
			long center = cdma2k450ChannelToFreq(i);
			ch = new CDMA2KChannel(i, center);
			cdma450.add(ch);
		}
		
		return cdma450;
	}
	/**
	 * Each range has its own base and step: channel 146 gives 460 MHz + 145 * 25 kHz = 463.625
	 * MHz, and channel 1823 gives 489 MHz + 31 * 20 kHz = 489.62 MHz. An out-of-range channel logs
	 * an error and returns -1, whose bounds fall below ChannelSet.MIN_FREQ, so add drops it.
	 */
	public static long cdma2k450ChannelToFreq(int i) {
		long l;
		
		if(1 <= i && i <= 300) {
			l = (long)(460e6 + (i-1)*(25e3));
		} else if(539 <= i && i <= 871) {
			l = (long)(421e6 + (i-512)*(25e3));
		} else if(1039 <= i && i <= 1473) {
			l = (long)(461.01e6 + (i-1024)*(20e3));
		} else if(1792 <= i && i <= 2016) {
			l = (long)(489e6 + (i-1792)*(20e3));
		} else {
			System.err.println("INVALID CDMA2K 450 Channel: " + i);
			l = -1;
		}
		
		return l;
	}
	
	@Override
	public String getName() {
		return "CDMA2K";
	}
	@Override
	public TechnologyType getType() {
		return TechnologyType.CDMA2K;
	}

}
