/*
 * Describes LTE bands as an enum where each constant holds a band number, a label, a downlink
 * frequency range in hertz and a downlink channel range. It converts between channel numbers and
 * frequencies on a fixed 100 kHz step from the band's lower edge. Most constants give only the
 * lower frequency; a chain of constructors casts it to long and derives the upper edge from the
 * channel count. Three constants pass the upper edge directly, and main prints a sample table for
 * one band.
 */
package com.telvovan.mobile.standard;

import com.telvovan.tech.Frequency;

public enum LTEBand {
	BAND1(1, "Band 1 (IMT2100)", 2.11e9, 0, 599),
	BAND2(2, "Band 2 (PCS1900)", 1.93e9, 600, 1199),
	BAND3(3, "Band 3 (DCS1800)", 1.805e9, 1200, 1949),
	/**
	 * This constant gives the upper downlink edge explicitly, so it is not derived from the
	 * channel count; BAND13 and BAND17 do the same.
	 */
	BAND4(4, "Band 4 (AWS)", 2.11e9, 2.155e9, 1950, 2399),
	BAND5(5, "Band 5 (850)", 8.69e8, 2400, 2649),
	BAND6(6, "Band 6 (800)", 8.75e8, 2650, 2749),
	BAND7(7, "Band 7 (IMT-E)", 2.62e9, 2750, 3449),
	BAND8(8, "Band 8 (900)", 9.25e8, 3450, 3799),
	BAND9(9, "Band 9 (1700)", 1.8449e9, 3800, 4149),
	BAND10(10, "Band 10 (IMT2000)", 2.11e9, 4150, 4749),
	BAND11(11, "Band 11 (PDC)", 1.4759e9, 4750, 4949),
	BAND12(12, "Band 12 (SMH ABC)", 7.29e8, 5010, 5179),
	BAND13(13, "Band 13 (SMH C)", 7.46e8, 7.56e8, 5180, 5279),
	BAND14(14, "Band 14 (SMH D)", 7.58e8, 5280, 5379),
	BAND17(17, "Band 17", 7.34e8, 7.46e8, 5730, 5849),
	BAND18(18, "Band 18", 8.6e8, 5850, 5999),
	BAND19(19, "Band 19", 8.75e8, 6000, 6149),
	BAND20(20, "Band 20", 7.91e8, 6150, 6449),
	BAND21(21, "Band 21", 1.4959e9, 6450, 6599),
	BAND22(22, "Band 22", 3.51e9, 6600, 7399),
	BAND23(23, "Band 23", 2.18e9, 7500, 7699),
	BAND24(24, "Band 24", 1.525e9, 7700, 8039),
	BAND25(25, "Band 25", 1.93e9, 8040, 8689),
	BAND33(33, "Band 33", 1.9e9, 36000, 36199),
	BAND34(34, "Band 34", 2.01e9, 36200, 36349),
	BAND35(35, "Band 35", 1.85e9, 36350, 36949),
	BAND36(36, "Band 36", 1.93e9, 36950, 37549),
	BAND37(37, "Band 37", 1.91e9, 37550, 37749),
	BAND38(38, "Band 38", 2.57e9, 37750, 38249),
	BAND39(39, "Band 39", 1.88e9, 38250, 38649),
	BAND40(40, "Band 40", 2.3e9, 38650, 39649),
	BAND41(41, "Band 41 (BRS/EBS)", 2.496e9, 39650, 41589),
	BAND42(42, "Band 42", 3.4e9, 41590, 43589),
	BAND43(43, "Band 43", 3.6e9, 43590, 45589);
	
	// Fields
	protected int band;
	protected String name;
	protected long lowerFrequency;
	protected long upperFrequency;
	protected int lowerChannel;
	protected int upperChannel;
	
	/**
	 * Casts both edges to long, truncating toward zero, before delegating.
	 */
	private LTEBand(int band, String name, double lowerFrequency, double upperFrequency, int lowerChannel, int upperChannel) {
		this(band, name, (long)lowerFrequency, (long)upperFrequency, lowerChannel, upperChannel);
	}
	private LTEBand(int band, String name, double lowerFrequency, int lowerChannel, int upperChannel) {
		this(band, name, (long)lowerFrequency, lowerChannel, upperChannel);
	}
	/**
	 * The upper edge is the lower edge plus 100 kHz for each channel in the inclusive range; for
	 * BAND1 that is 2.11 GHz + 0.1 MHz * (599 + 1 - 0) = 2.17 GHz.
	 */
	private LTEBand(int band, String name, long lowerFrequency, int lowerChannel, int upperChannel) {
		this(band, name, lowerFrequency, (long)(lowerFrequency+(100e-3*(upperChannel+1-lowerChannel)*1e6)), lowerChannel, upperChannel);
	}
	private LTEBand(int band, String name, long lowerFrequency, long upperFrequency, int lowerChannel, int upperChannel) {
		this.band = band;
		this.name = name;
		this.lowerFrequency = lowerFrequency;
		this.upperFrequency = upperFrequency;
		this.lowerChannel = lowerChannel;
		this.upperChannel = upperChannel;
	}
	
	public int getBand() {
		return band;
	}
	public String getName() {
		return name;
	}
	public long getLowerDownlinkFrequency() {
		return lowerFrequency;
	}
	public long getUpperDownlinkFrequency() {
		return upperFrequency;
	}
	public int getLowerDownlinkChannel() {
		return lowerChannel;
	}
	public int getUpperDownlinkChannel() {
		return upperChannel;
	}
	
	/**
	 * Linear map at 100 kHz per channel with no range check, so channels outside [lowerChannel,
	 * upperChannel] still give a frequency; BAND13 channel 5182 gives 746 MHz + 2 * 100 kHz =
	 * 746.2 MHz.
	 */
	public long downlinkChannelToFrequency(int dlChannel) {
		return (long)(lowerFrequency + 100e-3*(dlChannel - lowerChannel)*1e6);
	}
	/**
	 * Inverse of downlinkChannelToFrequency at 10 channels per MHz, truncated by the int cast;
	 * 746.2 MHz in BAND13 gives 5180 + 10 * 0.2 = 5182.
	 */
	public int downlinkFrequencyToChannel(long dlFrequency) {
		return (int)(lowerChannel + 10*(dlFrequency-lowerFrequency)/1e6);
	}
	
	/**
	 * Prints the first ten BAND13 channels with their frequencies, then converts each frequency
	 * back to a channel to show the round trip.
	 */
	public static void main(String args[]) {
		LTEBand band = LTEBand.BAND13;
		System.out.println("Band "+band.getName()+" [BAND"+band.getBand()+"]");
		for(int ch = band.getLowerDownlinkChannel(); ch < band.getLowerDownlinkChannel()+10; ch++) {
			System.out.println(ch + " --> " + Frequency.Unit.toBestString(band.downlinkChannelToFrequency(ch)));
			System.out.println("    " + Frequency.Unit.toBestString(band.downlinkChannelToFrequency(ch)) + " --> " + band.downlinkFrequencyToChannel(band.downlinkChannelToFrequency(ch)));
		}
	}
}
