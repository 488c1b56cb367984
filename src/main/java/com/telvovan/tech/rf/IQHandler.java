package com.telvovan.tech.rf;

/**
 * Interface to provide functionality necessary for handling IQ and the IQ configuration states.
 */
public interface IQHandler {
    /**
     * Process incoming IQ data.
     * @param iq
     */
    void setIq(short[] iq);

    /**
     * Indicate that the IQ data has ended.
     */
    void handleIqEnded();

    /**
     * Set the configuration of the IQ device.
     * @param centerFrequency
     * @param sampleRate
     */
    void setConfiguration(long centerFrequency, long sampleRate);

    /**
     * IQPoller uses this overload only for blocks that carry configuration; otherwise it calls
     * setIq(short[]).
     */
    void setIq(IQBlock iqBlock);
}
