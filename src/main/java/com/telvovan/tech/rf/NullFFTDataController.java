/*
 * Implements FFTDataController with no effect: setters ignore their input, getters return -1,
 * sweep is reported unsupported, and no sweep controller is given.
 */
package com.telvovan.tech.rf;

import com.telvovan.sa.util.SweepController;

public class NullFFTDataController implements FFTDataController {
    @Override
    public void setCenterFrequency(long centerFrequency) {
        //NOP
    }

    @Override
    public long getCenterFrequency() {
        return -1;
    }

    @Override
    public void setSampleRate(long sampleRate) {
        //NOP
    }

    @Override
    public long getSampleRate() {
        return -1l;
    }

    @Override
    public void setFftSize(int fftSize) {
        //NOP
    }

    @Override
    public int getFftSize() {
        return -1;
    }

    @Override
    public boolean isSweepSupported() {
        return false;
    }

    @Override
    public SweepController getSweepController() {
        // Callers that use the sweep controller without first checking isSweepSupported get null
        // here.
        return null;
    }
}
