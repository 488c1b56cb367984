/*
 * Gets and sets the center frequency and sample rate of an IQ source.
 */
package com.telvovan.tech.rf;

public interface IQDataController {
    void setCenterFrequency(long centerFrequency);

    long getCenterFrequency();

    void setSampleRate(long sampleRate);

    long getSampleRate();
}
