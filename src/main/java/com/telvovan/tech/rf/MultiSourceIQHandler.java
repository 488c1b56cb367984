/*
 * Adds per-source end notices and array forms of IQ and configuration to IQHandler, indexed by
 * source.
 */
package com.telvovan.tech.rf;

public interface MultiSourceIQHandler extends IQHandler {
    void handleIqEnded(int sourceIndex);
    void setIq(short[][] iq);
    void setIq(long[] centerFrequencies, long[] sampleRates, short[][] iq);
    void setIq(MultiIQBlock multiIqBlock);
    void setConfiguration(long[] centerFrequencies, long[] sampleRates);
}
