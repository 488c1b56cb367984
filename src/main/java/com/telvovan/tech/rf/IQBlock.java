package com.telvovan.tech.rf;

import java.util.Arrays;

/**
 * This is an RF block of IQ data. In addition to the block of data that is returned from the device, we also capture the
 * configuration state of the RSA in the block, so we know at what configuration this data was collected.
 */
public class IQBlock {
    protected short[] iq;
    /**
     * -1 here and in the fields below means "not known"; configurationAvailable stays false until
     * a configuring constructor or setConfiguration runs.
     */
    protected long centerFrequency = -1L;
    protected long sampleRate = -1L;
    protected long bandwidth = -1L;
    /**
     * Defaults to 1 when no decimation is given.
     */
    protected int decimation = 1;
    protected boolean isCalibratedPower = false;
    protected double powerCalibrationFactor = -1.0;
    protected boolean isOverRange = false;
    protected boolean configurationAvailable = false;
    protected String tunerName = "";
    protected int channelNumber = -1;
    protected String channel = "";

    /**
     * Construct with an array of IQ data without noting the configuration state of the RSA while we do this.
     * @param iq Interleaved IQ data.
     * @param clone If true, make a copy of the IQ passed in. This can be desirable in situations where the caller
     * intends to reuse the IQ array after calling this constructor.
     */
    public IQBlock(short[] iq, boolean clone) {
        // Without cloning, the block shares the caller's array, so later writes by the caller show
        // up in this block. With cloning, a null array throws NullPointerException.
        if (clone)
            this.iq = Arrays.copyOf(iq, iq.length);
        else
            this.iq = iq;
        channel = "";
    }

    /**
     * Convenience constructor, same as doing new IQBlock(iq, false).
     * @param iq Interleaved IQ data.
     */
    public IQBlock(short[] iq) {
        // Goes through the String constructor with an empty channel, so the array is not cloned.
        this(iq, "");
    }

    /**
     * Convenience constructor, same as doing new IQBlock(iq, false) with the addition of channel.
     * @param iq Interleaved IQ data.
     */
    public IQBlock(short[] iq, String channel) {
        // Never clones; the channel is set after the delegated constructor runs.
        this(iq, false);
        this.channel = channel;
    }

    /**
     * Construct with an array of IQ data where the configuration is noted. Does not clone the array.
     * @param centerFrequency The real center frequency shown.
     * @param sampleRate The sample rate the RSA was running at when this data was collected.
     * @param iq Interleaved IQ data.
     */
    public IQBlock(long centerFrequency, long sampleRate, short[] iq) {
        // Bandwidth stays -1 and decimation stays 1 with this constructor.
        this(iq, false);
        this.centerFrequency = centerFrequency;
        this.sampleRate = sampleRate;
        this.configurationAvailable = true;
    }

    /**
     * Construct with an array of IQ data where the configuration is noted. Does not clone the array.
     * @param centerFrequency The real center frequency shown.
     * @param sampleRate The sample rate the RSA was running at when this data was collected.
     * @param bandwidth The bandwidth.
     * @param decimation The decimation factor.
     * @param iq Interleaved IQ data.
     */
    public IQBlock(long centerFrequency, long sampleRate, long bandwidth, int decimation, short[] iq, String channel) {
        // All configuring constructors chain here or to (iq, false), so none of them copies the
        // array.
        this(iq, false);
        this.centerFrequency = centerFrequency;
        this.sampleRate = sampleRate;
        this.bandwidth = bandwidth;
        this.decimation = decimation;
        this.channel = channel;
        this.configurationAvailable = true;
    }

    /**
     * Construct with an array of IQ data where the configuration is noted and over-range status also noted. Does not
     * clone the array.
     * @param centerFrequency The real center frequency shown.
     * @param sampleRate The sample rate the RSA was running at when this data was collected.
     * @param bandwidth The bandwidth.
     * @param decimation The decimation factor.
     * @param isOverRange True if IQ received is over-range.
     * @param iq Interleaved IQ data.
     */
    public IQBlock(long centerFrequency, long sampleRate, long bandwidth, int decimation, boolean isOverRange, short[] iq, String channel) {
        // Over-range is applied after the base configuration so it is not reset.
        this(centerFrequency, sampleRate, bandwidth, decimation, iq, channel);
        this.isOverRange = isOverRange;
    }

    /**
     * Construct with an array of IQ data where the configuration is noted and calibrated power is noted. Does not clone
     * the array.
     * @param centerFrequency The real center frequency shown.
     * @param sampleRate The sample rate the RSA was running at when this data was collected.
     * @param bandwidth The bandwidth.
     * @param decimation The decimation factor.
     * @param rxPowerCalibrationFactor The power calibration factor for converting sample power values to calibrated
     * power.
     * @param iq Interleaved IQ data.
     */
    public IQBlock(long centerFrequency, long sampleRate, long bandwidth, int decimation, double rxPowerCalibrationFactor, short[] iq, String channel) {
        // Passing any factor marks the block as calibrated, whatever its value.
        this(centerFrequency, sampleRate, bandwidth, decimation, iq, channel);
        this.isCalibratedPower = true;
        this.powerCalibrationFactor = rxPowerCalibrationFactor;
    }

    /**
     * Construct with an array of IQ data where the configuration is noted and over-range and calibrated power is noted.
     * Does not clone the array.
     * @param centerFrequency The real center frequency shown.
     * @param sampleRate The sample rate the RSA was running at when this data was collected.
     * @param bandwidth The bandwidth.
     * @param decimation The decimation factor.
     * @param rxPowerCalibrationFactor The power calibration factor for converting sample power values to calibrated
     * power.
     * @param isOverRange True if IQ received is over-range.
     * @param iq Interleaved IQ data.
     */
    public IQBlock(long centerFrequency, long sampleRate, long bandwidth, int decimation, double rxPowerCalibrationFactor, boolean isOverRange, short[] iq, String channel) {
        // The calibrated constructor runs first; over-range is layered on top.
        this(centerFrequency, sampleRate, bandwidth, decimation, rxPowerCalibrationFactor, iq, channel);
        this.isOverRange = isOverRange;
    }

    /**
     * Construct with an array of IQ data where the configuration is noted. Does not clone the array.
     * @param centerFrequency The real center frequency shown.
     * @param sampleRate The sample rate the RSA was running at when this data was collected.
     * @param decimation The decimation factor.
     * @param iq Interleaved IQ data.
     */
    public IQBlock(long centerFrequency, long sampleRate, int decimation, short[] iq) {
        // Bandwidth stays -1 with this constructor.
        this(iq, false);
        this.centerFrequency = centerFrequency;
        this.sampleRate = sampleRate;
        this.decimation = decimation;
        this.configurationAvailable = true;
    }

    /**
     * @return the iq
     */
    public short[] getIq() {
        // Returns the internal array, not a copy; writing to it changes this block.
        return iq;
    }

    /**
     * Returns true if a configuration is available for this IQ data. It may happen that the configuration is set at
     * a later time.
     * @return the configurationAvailable
     */
    public boolean isConfigurationAvailable() {
        // False only for blocks built from a bare array, until setConfiguration is called.
        return configurationAvailable;
    }

    /**
     * Set the configuration for this IQ data.
     */
    public void setConfiguration(long centerFrequency, long sampleRate) {
        // Only frequency and sample rate change; bandwidth, decimation and calibration keep their
        // previous values.
        this.centerFrequency = centerFrequency;
        this.sampleRate = sampleRate;
        this.configurationAvailable = true;
    }

    /**
     * @return the centerFrequency
     */
    public long getCenterFrequency() {
        return centerFrequency;
    }

    /**
     * @return the sampleRate
     */
    public long getSampleRate() {
        return sampleRate;
    }

    /**
     * @return bandwidth
     */
    public long getBandwidth() {
        return bandwidth;
    }

    /**
     * @return decimation
     */
    public int getDecimation() {
        return decimation;
    }

    /**
     * @return the isCalibratedPower
     */
    public boolean isCalibratedPower() {
        return isCalibratedPower;
    }

    /**
     * @return the powerCalibrationFactor
     */
    public double getPowerCalibrationFactor() {
        // Stays -1.0 unless a calibrating constructor was used; check isCalibratedPower first.
        return powerCalibrationFactor;
    }

    /**
     * Returns true if IQ data is over-range.
     * @return boolean
     */
    public boolean isOverRange() {
        return isOverRange;
    }

    public String getTunerName() {
        return tunerName;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public String getChannel() {
        return channel;
    }
}
