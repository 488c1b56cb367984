/*
 * Builds the television channel plan as three named sets of 6 MHz channels, each center computed
 * from its channel number. ChannelSet.add drops channels below 300 MHz, so the two VHF sets
 * (centers 57 to 213 MHz) stay empty and only UHF channels are kept.
 */
package com.telvovan.mobile.tech;

public class ATSCTechnology extends Technology<ATSCChannel> {

	public ATSCTechnology() {
		ChannelSet<ATSCChannel> vhfLow = new ChannelSet<ATSCChannel>("VHF Low");
		ChannelSet<ATSCChannel> vhfHigh = new ChannelSet<ATSCChannel>("VHF High");
		ChannelSet<ATSCChannel> uhf = new ChannelSet<ATSCChannel>("UHF");
		
		for (int i=2; i<=4; i++){
			long center=57000000+((i-2)*6000000);
			ATSCChannel ch=new ATSCChannel(i, center);
			vhfLow.add(ch);
		}
		for (int i=5; i<=6; i++){
			long center=79000000+((i-5)*6000000);
			ATSCChannel ch=new ATSCChannel(i, center);
			vhfLow.add(ch);
		}
		this.add(vhfLow);
		for (int i=7; i<=13; i++){
			long center=177000000+((i-7)*6000000);
			ATSCChannel ch=new ATSCChannel(i, center);
			vhfHigh.add(ch);
		}
		this.add(vhfHigh);
		for (int i=14; i<=51; i++){
			long center=473000000+((i-14)*6000000);
			ATSCChannel ch=new ATSCChannel(i, center);
			uhf.add(ch);
		}
		for (int i=52; i<=69; i++){
			// Continues the channel 14 formula, so channel 69 sits at 473 + 55 * 6 = 803 MHz.
			long center=473000000+((i-14)*6000000);
			ATSCChannel ch=new ATSCChannel(i, center);
			uhf.add(ch);
		}
		this.add(uhf);
	}

	@Override
	public String getName() {
		return "ATSC";
	}

	@Override
	public TechnologyType getType() {
		return TechnologyType.ATSC;
	}
}
