/*
 * CDMA2000 channel of fixed 1.25 MHz width; it does not override isActive, so Channel's version
 * returns false and these channels never become active.
 */
package com.telvovan.mobile.tech;

public class CDMA2KChannel extends Channel {
	public CDMA2KChannel(int channel, long centerFrequency) {
		super(channel, centerFrequency);
	}
	
	public CDMA2KChannel(Channel copyChannel) {
		super(copyChannel);
	}
	
	public CDMA2KChannel(CDMA2KChannel copyChannel) {
		super(copyChannel);
	}

	@Override
	public int getBandwidth() {
		return 1250000;
	}

	@Override
	public String getTechnologyName() {
		return "CDMA2K";
	}

	@Override
	public TechnologyType getTechnologyType() {
		return TechnologyType.CDMA2K;
	}
}
