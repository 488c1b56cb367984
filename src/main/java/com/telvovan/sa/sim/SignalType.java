package com.telvovan.sa.sim;

public enum SignalType {
	
	SINE_WAVE, // used to simulate static signals for testing
	/**
	 * BasicFFTSimulator.setSignalType rejects every value but SINE_WAVE.
	 */
	GSM,
	ATSC

}
