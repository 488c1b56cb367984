/*
 * Receives one FFT result with the center frequency and bandwidth it covers.
 */
package com.telvovan.tech.rf;

public interface FFTHandler {
    public void handleFft(long centerFrequency, long bandwidth, float[] fftValues);
}
