/*
 * Television channel with a fixed 6 MHz width that counts as active once its averaged power is
 * above -85; the copy constructors delegate to Channel's, which copies the number, the bounds and
 * the power.
 */
package com.telvovan.mobile.tech;

public class ATSCChannel extends Channel {
	public ATSCChannel(int channel, long centerFrequency) {
		super(channel, centerFrequency);
	}
	
	public ATSCChannel(Channel copyChannel) {
		super(copyChannel);
	}
	
	public ATSCChannel(LTEChannel copyChannel) {
		super(copyChannel);
	}

	@Override
	public int getBandwidth() {
		return 6000000;
	}

	@Override
	public boolean isActive() {
		return channelPower > -85.0F;
	}

	@Override
	public String getTechnologyName() {
		return "TV";
	}

	@Override
	public TechnologyType getTechnologyType() {
		return TechnologyType.ATSC;
	}
}
