/*
 * Adds FFT size and optional sweep control to the IQ tuning controls.
 */
package com.telvovan.tech.rf;

import com.telvovan.sa.util.SweepController;

public interface FFTDataController extends IQDataController {
    void setFftSize(int fftSize);

    int getFftSize();

    boolean isSweepSupported();

    SweepController getSweepController();
}
