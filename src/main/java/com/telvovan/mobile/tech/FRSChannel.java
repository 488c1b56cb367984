/*
 * FRS channel of fixed 12.5 kHz width that counts as active once its averaged power is above -60,
 * a higher threshold than the television channels use.
 */
package com.telvovan.mobile.tech;

public class FRSChannel extends Channel {
	public FRSChannel(int channel, long center) {
		super(channel, center);
	}
	
	public FRSChannel(Channel copyChannel) {
		super(copyChannel);
	}
	
	public FRSChannel(FRSChannel copyChannel) {
		super(copyChannel);
	}

	@Override
	public int getBandwidth() {
		return 12500;
	}

	@Override
	public String getTechnologyName() {
		return "FRS";
	}

	@Override
	public boolean isActive() {
		return channelPower > -60.0F;
	}

	@Override
	public TechnologyType getTechnologyType() {
		return TechnologyType.FRS;
	}
}
