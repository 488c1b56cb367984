/*
 * Supplies an FFTDataController to code that needs FFT tuning access.
 */
package com.telvovan.tech.rf;

public interface FFTDataControllerProvider {
    public FFTDataController getFFTDataController();
}
