/*
 * Builds synthetic spectrum frames: generateFft gives each bin uniform random noise between the
 * noise floor bounds and, while the signal is on, overwrites bins near signalCenterFrequency with
 * a value near power. Bin frequencies come from centerFrequency, sampleRate and fftSize, which the
 * setters may change between calls. Only SINE_WAVE is accepted, and sweeps are not supported.
 */
package com.telvovan.sa.sim;

import com.telvovan.sa.util.SweepController;
import com.telvovan.tech.rf.FFTDataController;

/**
 * Just a simple example of how to create a controller
 * 
 *
 */
public class BasicFFTSimulator implements FFTDataController {
	
	protected SignalType signalType = SignalType.SINE_WAVE;
	protected long centerFrequency = 800_000_000L;
	protected float power = -70.0f;
	protected long sampleRate = 1_000_000L;
	protected int fftSize = 1024;
	protected float noiseFloorLowerBound = -140.0f;
	protected float noiseFloorUpperBound = -130.0f;
	protected boolean signalOn = true;
	protected long signalCenterFrequency = 800_000_000L;
	
	/**
	 * The same array is returned by each generateFft call and overwritten in place; it is
	 * reallocated only when fftSize changes.
	 */
	protected float[] fft = new float[fftSize];

	public BasicFFTSimulator() {
		
	}

	public void setSignalType(SignalType signalType) {
		if (signalType != SignalType.SINE_WAVE) throw new RuntimeException("Only sine wave is currently supported");
		this.signalType = signalType;
	}
	
	public SignalType getSignalType() {
		return signalType;
	}
	
	public void setSignalCenterFrequency(long signalCenterFrequency) {
		this.signalCenterFrequency = signalCenterFrequency;
	}
	
	public long getSignalCenterFrequency() {
		return signalCenterFrequency;
	}
	
	/* (non-Javadoc)
	 * @see com.telvovan.tech.rf.FFTDataController#setCenterFrequency(long)
	 */
	@Override
	public void setCenterFrequency(long centerFrequency) {
		this.centerFrequency = centerFrequency;
	}

	/* (non-Javadoc)
	 * @see com.telvovan.tech.rf.FFTDataController#getCenterFrequency()
	 */
	@Override
	public long getCenterFrequency() {
		return centerFrequency;
	}
	
	public void setPower(float power) {
		this.power = power;
	}
	
	public double getPower() {
		return power;
	}
	
	/* (non-Javadoc)
	 * @see com.telvovan.tech.rf.FFTDataController#setSampleRate(long)
	 */
	@Override
	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	@Override
	public long getSampleRate() {
		return sampleRate;
	}
	
	public void setSignalEnabled(boolean enable) {
		signalOn = enable;
	}
	
	public boolean isSignalEnabled() {
		return signalOn;
	}

	@Override
	public void setFftSize(int fftSize) {
		// For example, 1024 is accepted and 1000 throws.
		if (!isPowerOfTwo(fftSize)) throw new IllegalArgumentException("FFT Size must be a power of 2");
		this.fftSize = fftSize;
		
	}

	@Override
	public int getFftSize() {
		return fftSize;
	}
	
	public static boolean isPowerOfTwo(int value) { // bitwise utility
		// -value & value keeps only the lowest set bit, which equals value only when exactly one
		// bit is set: 8 gives 8 (true), 12 gives 4 (false); value > 0 rejects 0 and
		// Integer.MIN_VALUE, which would otherwise pass.
		return value > 0 && ((-value & value) == value);
	}
	
	/**
	 * The bounds are not ordered; if lower exceeds upper the range is negative and noise falls
	 * between them in reverse.
	 */
	public void setNoiseFloor(float lowerBound, float upperBound) {
		noiseFloorLowerBound = lowerBound;
		noiseFloorUpperBound = upperBound;
	}
	
	public float[] generateFft() {
		if (fft == null || fft.length != fftSize) {
			fft = new float[fftSize];
		}
		
		// Integer division truncates: the default 1,000,000 / 1024 gives 976 Hz, so 1024 bins span
		// 999,424 Hz rather than the full sample rate.
		long binSize = sampleRate/(long)fftSize;
		float noiseFloorRange = noiseFloorUpperBound - noiseFloorLowerBound;
		// The first bin sits half the sample rate below center: 800,000,000 - 500,000 =
		// 799,500,000 Hz by default.
		long startFrequency = centerFrequency - (sampleRate/2L);
		
		// The match window is at least 1000 Hz each side; with defaults it covers 799,999,000 to
		// 800,001,000 Hz, which selects bins 512 (799,999,712) and 513 (800,000,688).
		float wiggle = (float) Math.max(1000d, binSize);
		
		for (int i=0; i < fft.length; ++i) {
			// Math.random is in [0, 1), so default noise lies in [-140, -130).
			fft[i] = noiseFloorLowerBound + (float) Math.random() * noiseFloorRange;
			
			long currentFrequency = startFrequency + i*binSize;
			
			if (signalOn) {
				switch(signalType) {
				case SINE_WAVE:
					if (currentFrequency >= (signalCenterFrequency - wiggle) &&
							currentFrequency <= (signalCenterFrequency + wiggle)) { // bins within the wiggle of the signal center get the signal power
						// Signal bins lie in [power - 1, power + 1), e.g. [-71, -69) for the
						// default -70.
						fft[i] = power - 1.0f + ((float) Math.random() * 2f);
					}
					break;
				default:
					break;
				
				}
				
			} // end if signal on
			
			
		}
		
		return fft;
	}

	/* (non-Javadoc)
	 * @see com.telvovan.tech.rf.FFTDataController#isSweepSupported()
	 */
	@Override
	public boolean isSweepSupported() {
		// Reports no sweep support, matching getSweepController returning null.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.telvovan.tech.rf.FFTDataController#getSweepController()
	 */
	@Override
	public SweepController getSweepController() {
		return null;
	}

}
