/*
 * Turns typed calls into reads and writes of named controller variables for a Quadratiq receiver,
 * through the get/set and read/write helpers inherited from SignalCommandClient. Most RF settings
 * are addressed per channel. Frequency, sample rate and bandwidth are written to both channels of
 * the chip the channel name points at, and the channel-less overrides refuse with
 * IllegalArgumentException. Several setters then fire a property-change event on the source named
 * "variable:channel". Numeric replies are parsed with Double.parseDouble and truncated. Nested
 * enums map controller strings to display names, and a private helper turns colon-separated MAC
 * replies into twelve hex digits.
 */
package com.telvovan.srfs.client.source.signal.quadratiq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.BoundsL;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.SrfsCommandReply;
import com.telvovan.srfs.client.source.signal.SignalCommandClient;
import com.telvovan.tech.Frequency;

import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

//<editor-fold defaultstate="collapsed" desc="Class Notes">
/**
 * The QuadratiqRxCommandClient class provides an abstraction for sending
 * commands to an SRFS Quadratiq source configured in Receive mode.
 */
//</editor-fold>
public class QuadratiqRxCommandClient extends SignalCommandClient {

    //<editor-fold defaultstate="collapsed" desc="Class constants">
    public static final int SRFS_SOURCE_QUADRATIQ_RX_GAIN_MIN = 0;
    /**
     * Min, max and resolution triples for RX gain, decimation and warp voltage; the setters in
     * this class pass values on without checking them against these, so callers must keep inside
     * them.
     */
    public static final int SRFS_SOURCE_QUADRATIQ_RX_GAIN_MAX = 76;
    public static final int SRFS_SOURCE_QUADRATIQ_RX_GAIN_RESOLUTION = 1;
    public static final int SRFS_SOURCE_QUADRATIQ_RX_DECIMATION_MIN = 1;
    public static final int SRFS_SOURCE_QUADRATIQ_RX_DECIMATION_MAX = 128;
    public static final int SRFS_SOURCE_QUADRATIQ_RX_DECIMATION_RESOLUTION = 1;
    public static final int SRFS_SOURCE_QUADRATIQ_RX_WARP_VOLTAGE_MIN = 683;
    public static final int SRFS_SOURCE_QUADRATIQ_RX_WARP_VOLTAGE_MAX = 3413;
    public static final int SRFS_SOURCE_QUADRATIQ_RX_WARP_VOLTAGE_RESOLUTION = 1;
    /**
     * Controller variable names; the per-channel ones are sent with a channel argument, and in a
     * config-id reply they appear prefixed as "channel:name", e.g. "A1:rx_gain".
     */
    public static final String DC_OFFSET_VAR = "dc_offset";
    public static final String AGC_CONFIGURATION_VAR = "agc_config";
    public static final String RX_GAIN_MODE_VAR = "gain_mode";
    public static final String RX_GAIN_VAR = "rx_gain";
    public static final String LNA1_VAR = "lna1";
    public static final String LNA2_VAR = "lna2";
    public static final String PRESELECT_FILTER_VAR = "preselect";
    public static final String WARP_VOLTAGE_VAR = "warp_voltage";
    public static final String DATAFLOW_MODE_VAR = "data_flow_mode";
    public static final String VITA_STREAM_ID_BASE_VAR = "stream_id_base";
    public static final String FPGA_TIMESTAMP_VAR = "timestamp";
    public static final String TEMP_VAR = "temp";
    public static final String FRAME_SIZE_10GBE_VAR = "10gbe_frame_size";
    public static final String A_10GBE_MAC_SRC_VAR = "10gbe_A_mac_src";
    public static final String A_10GBE_IP_SRC_VAR = "10gbe_A_ip_src";
    public static final String A_10GBE_PORT_SRC_VAR = "10gbe_A_ip_port_src";
    public static final String A_10GBE_MAC_DEST_VAR = "10gbe_A_mac_dest";
    public static final String A_10GBE_IP_DEST_VAR = "10gbe_A_ip_dest";
    public static final String A_10GBE_PORT_DEST_VAR = "10gbe_A_ip_port_dest";
    public static final String B_10GBE_MAC_SRC_VAR = "10gbe_B_mac_src";
    public static final String B_10GBE_IP_SRC_VAR = "10gbe_B_ip_src";
    public static final String B_10GBE_PORT_SRC_VAR = "10gbe_B_ip_port_src";
    public static final String B_10GBE_MAC_DEST_VAR = "10gbe_B_mac_dest";
    public static final String B_10GBE_IP_DEST_VAR = "10gbe_B_ip_dest";
    public static final String B_10GBE_PORT_DEST_VAR = "10gbe_B_ip_port_dest";
    public static final String GPS_FIX_VAR = "gps_fix";
    public static final String REF_PLL_VAR = "ref_pll";
    public static final String PPS_STATUS_VAR = "1pps";
    public static final String PPS_SOURCE_VAR = "1pps_source";
    public static final String EXTERNAL_REF_VAR = "external";
    public static final String LED_MODE_VAR = "led_mode";
    public static final String IF_STATUS_VAR = "if_status";
    public static final String IF_CHAN_VAR = "if_chan";
    public static final String IF_FREQ_VAR = "if_freq";
    public static final String RX_PATH_VAR = "rx_input";
    public static final String DECIMATION_VAR = "decimation";

    /**
     * Each limit can be overridden by the named JVM system property via Long.getLong, which falls
     * back to the default shown when the property is absent or not a valid long; step is 1 Hz.
     */
    public static final BoundsL QUADRATIQ_CENTER_FREQUENCY_BOUNDS = new BoundsL(
            Long.getLong("quadratiq_center_frequency_min", 47000000), // 47 Mhz
            Long.getLong("quadratiq_center_frequency_max", 6000000000L), // 6 GHz
            1);

    /**
     * Same override scheme as the frequency bounds; the sample rate limits are read once, when the
     * class is initialised.
     */
    public static final BoundsL QUADRATIQ_SAMPLE_RATE_BOUNDS = new BoundsL(
            Long.getLong("quadratiq_sample_rate_min", 233000), // 233 Ksps
            Long.getLong("quadratiq_sample_rate_max", 61440000), // 61.44 Msps
            1);

    /**
     * Bandwidth limits use the same numbers as the sample rate by default but have their own
     * override properties.
     */
    public static final BoundsL QUADRATIQ_BANDWIDTH_BOUNDS = new BoundsL(
            Long.getLong("quadratiq_bandwidth_min", 233000), // 233 KHz
            Long.getLong("quadratiq_bandwidth_max", 61440000), // 61.44 MHz
            1);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    /**
     * Constructs a new QuadratiqRxCommandClient on the specified SRFS command
     * client that will be associated with the specified signal source.
     *
     * @param commandClient The SRFS command client to send commands with.
     * @param signalSource The signal source created for this signal client to
     * send commands for.
     */
    public QuadratiqRxCommandClient(SRFSCommandClient commandClient, QuadratiqRxSource signalSource) {
        // The source is kept by the base class and read back through getSource and the
        // signalSource field.
        super(commandClient, signalSource);
    }
    //</editor-fold>

    @Override
    public QuadratiqRxSource getSource() {
        // Narrows the base-class source to the QuadratiqRxSource type the constructor takes, so
        // callers can fire its property events without casting.
        return (QuadratiqRxSource) super.getSource();
    }

    @Override
    @Deprecated
    public void configureWithDefaults() throws CommandFailedException {
        // Only switches "status" to "enabled"; no other setting is given a default here.
        setConfigValue("status", "enabled");
    }

    @Override
    public BoundsL getCenterFrequencyBounds() {
        // Returns the shared constant, so any system-property overrides apply to every instance.
        return QUADRATIQ_CENTER_FREQUENCY_BOUNDS;
    }

    @Override
    public BoundsL getSampleRateBounds() {
        return QUADRATIQ_SAMPLE_RATE_BOUNDS;
    }

    public BoundsL getBandwidthBounds() {
        return QUADRATIQ_BANDWIDTH_BOUNDS;
    }

    @Override
    public long getCenterFrequency() throws CommandFailedException {
        // Every channel-less frequency, rate and gain accessor throws this unchecked exception
        // instead of CommandFailedException, so callers must use the overloads that take a
        // channel.
        throw new IllegalArgumentException("Unsupported on Quadratiq, must specify a channel");
    }

    public long getCenterFrequency(String channel) throws CommandFailedException {
        // The cast truncates any fraction, e.g. a reply "2.4E9" becomes 2400000000 and "1.5E0"
        // becomes 1; a reply that is not numeric throws NumberFormatException.
        return (long) Double.parseDouble(getConfigValue("frequency", channel)); // controller likes to provide in exponential format
    }

    @Override
    public long getSampleRate() throws CommandFailedException {
        throw new IllegalArgumentException("Unsupported on Quadratiq, must specify a channel");
    }

    public long getSampleRate(String channel) throws CommandFailedException {
        // Reads back only the named channel, although the setter writes both channels of its chip.
        return (long) Double.parseDouble(getConfigValue("sample_rate", channel)); // controller likes to provide in exponential format
    }

    public long getBandwidth(String channel) throws CommandFailedException {
        return (long) Double.parseDouble(getConfigValue("bandwidth", channel)); // controller likes to provide in exponential format
    }

    @Override
    public void setCenterFrequency(long frequency) throws CommandFailedException {
        throw new IllegalArgumentException("Unsupported on Quadratiq, must specify a channel");
    }

    /**
     * "A1" and "A2" both write A1 and A2 with one setConfigValues call. A name containing "A" wins
     * even if it also holds "B", and a name containing neither writes nothing and fires no event.
     */
    public void setCenterFrequency(long frequency, String channel) throws CommandFailedException {
        long[] values = {frequency, frequency}; // same value is written to both channels of the chip
        if (channel.contains("A")) {
            String[] keys = {"A1:frequency", "A2:frequency"};
            setConfigValues(keys, values);
            // The event name carries the channel as given, e.g. "centerFrequencyProperty:A2", with
            // -1 as the old value because the prior frequency is not read.
            signalSource.firePropertyChange("centerFrequencyProperty:" + channel, -1L, frequency);
        } else if (channel.contains("B")) {
            String[] keys = {"B1:frequency", "B2:frequency"};
            setConfigValues(keys, values);
            signalSource.firePropertyChange("centerFrequencyProperty:" + channel, -1L, frequency);
        }
    }

    @Override
    public void setSampleRate(long sampleRate) throws CommandFailedException {
        throw new IllegalArgumentException("Unsupported on Quadratiq, must specify a channel");
    }

    /**
     * Follows the same chip selection as setCenterFrequency: "B1" or "B2" writes both B1 and B2
     * sample rates.
     */
    public void setSampleRate(long sampleRate, String channel) throws CommandFailedException {
        long[] values = {sampleRate, sampleRate}; // same value is written to both channels of the chip
        if (channel.contains("A")) {
            String[] keys = {"A1:sample_rate", "A2:sample_rate"};
            setConfigValues(keys, values);
            signalSource.firePropertyChange("sampleRateProperty:" + channel, -1L, sampleRate);
        } else if (channel.contains("B")) {
            String[] keys = {"B1:sample_rate", "B2:sample_rate"};
            setConfigValues(keys, values);
            signalSource.firePropertyChange("sampleRateProperty:" + channel, -1L, sampleRate);
        }
    }

    /**
     * Chip selection matches the other paired setters; the value is also printed to standard
     * output before it is sent.
     */
    public void setBandwidth(long bandwidth, String channel) throws CommandFailedException {
        System.out.println("QuadratiqRxCommandClient: Setting RX bandwidth to: " + bandwidth);
        long[] values = {bandwidth, bandwidth}; // same value is written to both channels of the chip
        if (channel.contains("A")) {
            String[] keys = {"A1:bandwidth", "A2:bandwidth"};
            setConfigValues(keys, values);
            signalSource.firePropertyChange("bandwidthProperty:" + channel, -1L, bandwidth);
        } else if (channel.contains("B")) {
            String[] keys = {"B1:bandwidth", "B2:bandwidth"};
            setConfigValues(keys, values);
            signalSource.firePropertyChange("bandwidthProperty:" + channel, -1L, bandwidth);
        }
    }

    public boolean isDcOffsetCorrectionEnabled(String channel) throws CommandFailedException {
        // Any reply other than "enabled", ignoring case, counts as disabled.
        return getConfigValue(DC_OFFSET_VAR, channel).equalsIgnoreCase("enabled");
    }

    public void setDcOffsetCorrection(boolean enable, String channel) throws CommandFailedException {
        setConfigValue(DC_OFFSET_VAR, enable ? "enabled" : "disabled", channel);
    }

    public boolean isAutomaticGainControlEnabled(String channel) throws CommandFailedException {
        // True only for "automatic", ignoring case; "manual" or any other reply gives false.
        return getConfigValue(RX_GAIN_MODE_VAR, channel).equalsIgnoreCase("automatic");
    }

    public void setAutomaticGainControlEnabled(boolean enable, String channel) throws CommandFailedException {
        // Writes the same "automatic"/"manual" strings that RxGainMode holds.
        setConfigValue(RX_GAIN_MODE_VAR, enable ? "automatic" : "manual", channel);
        // The old value is passed as the opposite of the new one; the prior mode is not read.
        getSource().firePropertyChange(RX_GAIN_MODE_VAR + ":" + channel, !enable, enable);
    }

    public int getRxGain(String channel) throws CommandFailedException {
        // Truncates, so a reply of "3.05E1" yields gain 30.
        return (int) Double.parseDouble(getConfigValue(RX_GAIN_VAR, channel)); // controller likes to provide in exponential format
    }

    public void setRxGain(int gain) throws CommandFailedException {
        throw new IllegalArgumentException("Unsupported on Quadratiq, must specify a channel");
    }

    public void setRxGain(int gain, String channel) throws CommandFailedException {
        // The gain is sent as given; no check against the gain constants is made here.
        setConfigValue(RX_GAIN_VAR, gain, channel);
        // -1 is passed as the old value, and the prior gain is never read.
        getSource().firePropertyChange(RX_GAIN_VAR + ":" + channel, -1, gain);
    }

    public boolean isLna1Enabled(String channel) throws CommandFailedException {
        return getConfigValue(LNA1_VAR, channel).equalsIgnoreCase("enabled");
    }

    /**
     * LNA state is per channel, unlike warp voltage and decimation.
     */
    public void setLna1Enabled(boolean enable, String channel) throws CommandFailedException {
        setConfigValue(LNA1_VAR, enable ? "enabled" : "disabled", channel);
        // Like the gain-mode event, the old value is simply !enable.
        getSource().firePropertyChange(LNA1_VAR + ":" + channel, !enable, enable);
    }

    public boolean isLna2Enabled(String channel) throws CommandFailedException {
        return getConfigValue(LNA2_VAR, channel).equalsIgnoreCase("enabled");
    }

    public void setLna2Enabled(boolean enable, String channel) throws CommandFailedException {
        setConfigValue(LNA2_VAR, enable ? "enabled" : "disabled", channel);
        getSource().firePropertyChange(LNA2_VAR + ":" + channel, !enable, enable);
    }

    public PreselectFilter getPreselectFilter(String channel) throws CommandFailedException {
        // Returns null when the reply matches no filter's controller name.
        return PreselectFilter.getFromController(getConfigValue(PRESELECT_FILTER_VAR, channel));
    }

    public void setPreselectFilter(PreselectFilter filter, String channel) throws CommandFailedException {
        // A null filter throws NullPointerException here, before anything is sent.
        String controllerName = filter.getControllerName();
        setConfigValue(PRESELECT_FILTER_VAR, controllerName, channel);
        // The old value is null because the current filter is not read first.
        getSource().firePropertyChange(PRESELECT_FILTER_VAR + ":" + channel, null, filter);
    }

    /**
     * Warp voltage is one value for the whole unit, so no channel is passed.
     */
    public int getWarpVoltage() throws CommandFailedException {
        return (int) Double.parseDouble(getConfigValue(WARP_VOLTAGE_VAR)); // controller likes to provide in exponential format
    }

    public void setWarpVoltage(int warpVoltage) throws CommandFailedException {
        setConfigValue(WARP_VOLTAGE_VAR, warpVoltage);
        getSource().firePropertyChange(WARP_VOLTAGE_VAR, -1, warpVoltage);
    }

    /**
     * Availability is judged only by whether the query succeeds with a non-null value; exceptions
     * other than CommandFailedException still propagate.
     */
    public boolean isDecimationAvailable() {
        String decimationStr = null;
        try {
            decimationStr = getConfigValue(DECIMATION_VAR);
        } catch (CommandFailedException ex) {
            // a failed query means decimation isn't available
        }
        return decimationStr != null;
    }

    public int getDecimation() throws CommandFailedException {
        String decimationStr = getConfigValue(DECIMATION_VAR);
        // A null reply is treated as no decimation, i.e. factor 1; "4.0E0" gives 4.
        return decimationStr != null ? (int) Double.parseDouble(decimationStr) : 1; // controller likes to provide in exponential format
    }

    public void setDecimation(int decimation) throws CommandFailedException {
        // No range check against the decimation constants is made before sending.
        setConfigValue(DECIMATION_VAR, decimation);
        getSource().firePropertyChange(DECIMATION_VAR, -1, decimation);
    }

    public ReferencePllSource getReferencePllSource() throws CommandFailedException {
        return ReferencePllSource.getFromController(getConfigValue(REF_PLL_VAR));
    }

    public void setReferencePllSource(ReferencePllSource refPllSource) throws CommandFailedException {
        // Unlike the RF setters, this and the other mode setters below fire no property event.
        setConfigValue(REF_PLL_VAR, refPllSource.getControllerName());
    }

    public PpsSource get1PpsSource() throws CommandFailedException {
        // Returns null for an unknown reply; a null reply throws NullPointerException inside
        // getFromController.
        return PpsSource.getFromController(getConfigValue(PPS_SOURCE_VAR));
    }

    public void set1PpsSource(PpsSource ppsSource) throws CommandFailedException {
        setConfigValue(PPS_SOURCE_VAR, ppsSource.getControllerName());
    }

    @Override
    public QuadratiqRxConfig getConfiguration() throws CommandFailedException {
        // Each field costs a separate query, all for channel "A1", and bandwidth, preselect filter
        // and decimation are not filled in.
        QuadratiqRxConfig config = new QuadratiqRxConfig();
        String channel = "A1";

        config.setCenterFrequency(getCenterFrequency(channel));
        config.setSampleRate(getSampleRate(channel));
        config.setWarpVoltage(getWarpVoltage());
        config.setAutomaticGainControlEnabled(isAutomaticGainControlEnabled(channel));
        config.setRxGain(getRxGain(channel));
        config.setLna1Enabled(isLna1Enabled(channel));
        config.setLna2Enabled(isLna2Enabled(channel));

        return config;
    }

    @Override
    public QuadratiqRxConfig getConfiguration(int configId, String channel) throws CommandFailedException {
        // Fetches one reply for the stored configuration id and reads most fields from it, so they
        // come from a single snapshot.
        SrfsCommandReply reply = getConfigIdReply(configId);
        // Unlike the live getConfiguration, this one tags the config with the requested channel.
        QuadratiqRxConfig config = new QuadratiqRxConfig(channel);

        try {
            config.setCenterFrequency((long) reply.getDouble(channel + ":" + "frequency"));
            // Uses the controller's "actual_" values rather than the requested sample rate and
            // bandwidth.
            config.setSampleRate((long) reply.getDouble(channel + ":" + "actual_sample_rate"));
            config.setBandwidth((long) reply.getDouble(channel + ":" + "actual_bandwidth"));

            // The calibration factor comes from a live query, not from the config-id reply.
            String value = getConfigValue(channel + ":" + "rx_calibration_factor");
            // Null, empty or "relative" mean uncalibrated; a number such as "-12.5" marks the
            // power as calibrated with factor -12.5, and any other text falls through to the catch
            // below.
            if (value != null && !value.isEmpty() && !("relative".equalsIgnoreCase(value))) {
                try {
                    double factor = Double.parseDouble(value);
                    config.setIsCalibratedPower(true);
                    config.setPowerCalibrationFactor(factor);
                } catch (NumberFormatException e) {
                    config.setIsCalibratedPower(false);
                }
            } else {
                config.setIsCalibratedPower(false);
            }

            // Warp voltage is read without a channel prefix because it is unit-wide.
            config.setWarpVoltage(reply.getInteger(WARP_VOLTAGE_VAR));
            config.setAutomaticGainControlEnabled(reply.getString(channel + ":" + RX_GAIN_MODE_VAR).equalsIgnoreCase("automatic"));
            config.setRxGain(reply.getInteger(channel + ":" + RX_GAIN_VAR));
            config.setLna1Enabled(reply.getString(channel + ":" + LNA1_VAR).equalsIgnoreCase("enabled"));
            config.setLna2Enabled(reply.getString(channel + ":" + LNA2_VAR).equalsIgnoreCase("enabled"));
            config.setPreselectFilter(PreselectFilter.getFromController(reply.getString(channel + ":" + PRESELECT_FILTER_VAR)));

            // A reply without decimation is treated as factor 1, matching getDecimation.
            if (reply.isValueAvailable(DECIMATION_VAR)) {
                config.setDecimation((int) reply.getDouble(DECIMATION_VAR));
            } else {
                config.setDecimation(1);
            }
        } catch (IllegalArgumentException iae) {
            throw new CommandFailedException("Something went wrong parsing the configuration reply: " + iae);
        }

        return config;
    }

    public void setConfiguration(QuadratiqRxConfig config) throws CommandFailedException {
        // Settings must be written one at a time; this always throws.
        throw new IllegalArgumentException("Quadratiq doesn't support setting a full config.");
    }

    public void setDataFlowMode(DataFlowMode mode) throws CommandFailedException {
        // Sends the enum's lower-case controller name, e.g. "block".
        setConfigValue(DATAFLOW_MODE_VAR, mode.getControllerName());
    }

    public DataFlowMode getDataFlowMode() throws CommandFailedException {
        return DataFlowMode.getFromController(getConfigValue(DATAFLOW_MODE_VAR));
    }

    public int getVitaStreamIdBase() throws CommandFailedException {
        // Parsed with Integer.parseInt, so the reply must be a plain decimal integer; exponential
        // form throws NumberFormatException.
        int streamIdBase = Integer.parseInt(readValue(VITA_STREAM_ID_BASE_VAR));
        return streamIdBase;
    }

    public void setVitaStreamIdBase(int vitaStreamIdBase) throws CommandFailedException {
        writeValue(VITA_STREAM_ID_BASE_VAR, String.valueOf(vitaStreamIdBase));
    }

    public boolean getUseJumboFrames() throws CommandFailedException {
        // Any size other than the standard one counts as jumbo, e.g. 1500 gives false and 8180 or
        // 9000 give true under the default properties.
        int frameSize = Integer.parseInt(readValue(FRAME_SIZE_10GBE_VAR));
        // Read on each call, so changing the system property changes the result without a restart.
        int standardFrameSize = Integer.getInteger("quadratiq_10gbe_standard_frame_size", 1500);
        return frameSize != standardFrameSize; // jumbo if not standard
    }

    public void setUseJumboFrames(boolean isJumbo) throws CommandFailedException {
        // Writes either the jumbo or the standard size, each overridable through its own system
        // property.
        int jumboFrameSize = Integer.getInteger("quadratiq_10gbe_jumbo_frame_size", 8180);
        int standardFrameSize = Integer.getInteger("quadratiq_10gbe_standard_frame_size", 1500);

        writeValue(FRAME_SIZE_10GBE_VAR, String.valueOf(isJumbo ? jumboFrameSize : standardFrameSize));
    }

    public int get10GbeFrameSize() throws CommandFailedException {
        return Integer.parseInt(readValue(FRAME_SIZE_10GBE_VAR));
    }

    public void set10GbeFrameSize(int frameSize) throws CommandFailedException {
        // Sends any size as given, which may be neither of the two sizes setUseJumboFrames uses.
        writeValue(FRAME_SIZE_10GBE_VAR, String.valueOf(frameSize));
    }

    public void set10GbePortASourceMacAddress(String macAddress) throws CommandFailedException {
        // The address string is sent unchanged; formatting is up to the caller.
        writeValue(A_10GBE_MAC_SRC_VAR, macAddress);
    }

    public void set10GbePortASourceIpAddress(String ipAddress) throws CommandFailedException {
        writeValue(A_10GBE_IP_SRC_VAR, ipAddress);
    }

    public void set10GbePortASourcePort(int port) throws CommandFailedException {
        // Ports are sent as decimal text.
        writeValue(A_10GBE_PORT_SRC_VAR, String.valueOf(port));
    }

    public void set10GbePortADestinationMacAddress(String macAddress) throws CommandFailedException {
        writeValue(A_10GBE_MAC_DEST_VAR, macAddress);
    }

    public void set10GbePortADestinationIpAddress(String ipAddress) throws CommandFailedException {
        writeValue(A_10GBE_IP_DEST_VAR, ipAddress);
    }

    public void set10GbePortADestinationPort(int port) throws CommandFailedException {
        writeValue(A_10GBE_PORT_DEST_VAR, String.valueOf(port));
    }

    public void set10GbePortBSourceMacAddress(String macAddress) throws CommandFailedException {
        writeValue(B_10GBE_MAC_SRC_VAR, macAddress);
    }

    public void set10GbePortBSourceIpAddress(String ipAddress) throws CommandFailedException {
        writeValue(B_10GBE_IP_SRC_VAR, ipAddress);
    }

    public void set10GbePortBSourcePort(int port) throws CommandFailedException {
        writeValue(B_10GBE_PORT_SRC_VAR, String.valueOf(port));
    }

    public void set10GbePortBDestinationMacAddress(String macAddress) throws CommandFailedException {
        writeValue(B_10GBE_MAC_DEST_VAR, macAddress);
    }

    public void set10GbePortBDestinationIpAddress(String ipAddress) throws CommandFailedException {
        writeValue(B_10GBE_IP_DEST_VAR, ipAddress);
    }

    public void set10GbePortBDestinationPort(int port) throws CommandFailedException {
        writeValue(B_10GBE_PORT_DEST_VAR, String.valueOf(port));
    }

    public void setChipANetworkConfiguration(QuadratiqNetworkConfig chipANetworkConfiguration) throws CommandFailedException {
        // Six separate writes in a fixed order; if one fails, the earlier ones stay applied and
        // the later ones are not sent.
        writeValue(A_10GBE_MAC_SRC_VAR, chipANetworkConfiguration.getSourceMacAddress());
        writeValue(A_10GBE_IP_SRC_VAR, chipANetworkConfiguration.getSourceIpAddress());
        writeValue(A_10GBE_PORT_SRC_VAR, String.valueOf(chipANetworkConfiguration.getSourcePort()));
        writeValue(A_10GBE_MAC_DEST_VAR, chipANetworkConfiguration.getDestinationMacAddress());
        writeValue(A_10GBE_IP_DEST_VAR, chipANetworkConfiguration.getDestinationIpAddress());
        writeValue(A_10GBE_PORT_DEST_VAR, String.valueOf(chipANetworkConfiguration.getDestinationPort()));
    }

    public QuadratiqNetworkConfig getChipANetworkConfiguration() throws CommandFailedException {
        // Starts as empty so that an unparseable MAC reply yields "" rather than aborting the
        // whole read.
        String sourceMacAddress = "";
        try {
            sourceMacAddress = validateAndBeautifyMacAddress(readValue(A_10GBE_MAC_SRC_VAR));
        } catch (ParseException ex) {
            // The ParseException is logged at SEVERE with no message and the method carries on.
            Logger.getLogger(QuadratiqRxCommandClient.class.getName()).log(Level.SEVERE, null, ex);
        }

        String sourceIpAddress = readValue(A_10GBE_IP_SRC_VAR);
        // A non-integer port reply throws NumberFormatException, which is not caught here.
        int sourcePort = Integer.parseInt(readValue(A_10GBE_PORT_SRC_VAR));
        String destinationMacAddress = "";
        try {
            destinationMacAddress = validateAndBeautifyMacAddress(readValue(A_10GBE_MAC_DEST_VAR));
        } catch (ParseException ex) {
            Logger.getLogger(QuadratiqRxCommandClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        String destinationIpAddress = readValue(A_10GBE_IP_DEST_VAR);
        int destinationPort = Integer.parseInt(readValue(A_10GBE_PORT_DEST_VAR));

        // The first argument labels the chip the config came from.
        QuadratiqNetworkConfig config = new QuadratiqNetworkConfig("A", sourceMacAddress, sourceIpAddress, sourcePort, destinationMacAddress, destinationIpAddress, destinationPort);

        return config;
    }

    public void setChipBNetworkConfiguration(QuadratiqNetworkConfig chipBNetworkConfiguration) throws CommandFailedException {
        // Same write order and partial-failure behaviour as the chip A setter.
        writeValue(B_10GBE_MAC_SRC_VAR, chipBNetworkConfiguration.getSourceMacAddress());
        writeValue(B_10GBE_IP_SRC_VAR, chipBNetworkConfiguration.getSourceIpAddress());
        writeValue(B_10GBE_PORT_SRC_VAR, String.valueOf(chipBNetworkConfiguration.getSourcePort()));
        writeValue(B_10GBE_MAC_DEST_VAR, chipBNetworkConfiguration.getDestinationMacAddress());
        writeValue(B_10GBE_IP_DEST_VAR, chipBNetworkConfiguration.getDestinationIpAddress());
        writeValue(B_10GBE_PORT_DEST_VAR, String.valueOf(chipBNetworkConfiguration.getDestinationPort()));
    }

    /**
     * Mirrors the chip A reader with the B variables, including the empty-string fallback for bad
     * MAC replies.
     */
    public QuadratiqNetworkConfig getChipBNetworkConfiguration() throws CommandFailedException {
        String sourceMacAddress = "";
        try {
            sourceMacAddress = validateAndBeautifyMacAddress(readValue(B_10GBE_MAC_SRC_VAR));
        } catch (ParseException ex) {
            Logger.getLogger(QuadratiqRxCommandClient.class.getName()).log(Level.SEVERE, null, ex);
        }

        String sourceIpAddress = readValue(B_10GBE_IP_SRC_VAR);
        int sourcePort = Integer.parseInt(readValue(B_10GBE_PORT_SRC_VAR));
        String destinationMacAddress = "";
        try {
            destinationMacAddress = validateAndBeautifyMacAddress(readValue(B_10GBE_MAC_DEST_VAR));
        } catch (ParseException ex) {
            Logger.getLogger(QuadratiqRxCommandClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        String destinationIpAddress = readValue(B_10GBE_IP_DEST_VAR);
        int destinationPort = Integer.parseInt(readValue(B_10GBE_PORT_DEST_VAR));

        // Labels the returned config as chip "B".
        QuadratiqNetworkConfig config = new QuadratiqNetworkConfig("B", sourceMacAddress, sourceIpAddress, sourcePort, destinationMacAddress, destinationIpAddress, destinationPort);

        return config;
    }

    public boolean isGpsFixAcquired() throws CommandFailedException {
        // Only "acquired", ignoring case, counts as a fix.
        return readValue(GPS_FIX_VAR).equalsIgnoreCase("acquired");
    }

    /**
     * Sources for the 1 PPS signal; the display name is what toString shows.
     */
    public enum PpsSource {

        INTERNAL("Internal", "internal"), EXTERNAL("External", "external");

        protected final String displayName;
        protected final String controllerName;

        private PpsSource(String displayName, String controllerName) {
            this.displayName = displayName;
            this.controllerName = controllerName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getControllerName() {
            return controllerName;
        }

        /**
         * Matching is exact and case-sensitive, so "Internal" finds nothing and returns null.
         */
        public static PpsSource getFromController(String controllerName) {
            for (PpsSource source : PpsSource.values()) {
                if (controllerName.equals(source.getControllerName())) {
                    return source;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return displayName;
        }

    }

    public int getTemp() throws CommandFailedException {
        String reply = readValue(TEMP_VAR);
        // The temperature reply must be a plain integer.
        return Integer.parseInt(reply);
    }

    public long getCurrentTimestamp() throws CommandFailedException {
        String reply = readValue(FPGA_TIMESTAMP_VAR);
        // Parsed as a long; the reply's units are not interpreted here.
        return Long.parseLong(reply);
    }

    public boolean isReferencePllLocked() throws CommandFailedException {
        // Reads the same "ref_pll" variable as getReferencePllSource and checks it for "locked",
        // ignoring case.
        return readValue(REF_PLL_VAR).equalsIgnoreCase("locked");
    }

    public boolean is1PpsLocked() throws CommandFailedException {
        // Reads the 1 PPS status variable, not the source variable used by get1PpsSource.
        return readValue(PPS_STATUS_VAR).equalsIgnoreCase("locked");
    }

    public boolean isExternal10MhzReferencePresent() throws CommandFailedException {
        return readValue(EXTERNAL_REF_VAR).equalsIgnoreCase("present");
    }

    public LedMode getLedMode() throws CommandFailedException {
        // Null when the reply matches no LED mode.
        return LedMode.getFromController(readValue(LED_MODE_VAR));
    }

    public void setLedMode(LedMode ledMode) throws CommandFailedException {
        writeValue(LED_MODE_VAR, ledMode.getControllerName());
    }

    public boolean isIfOutputEnabled() throws CommandFailedException {
        return readValue(IF_STATUS_VAR).equalsIgnoreCase("enabled");
    }

    public void setIfOutputEnabled(boolean enable) throws CommandFailedException {
        // Uses the same "enabled"/"disabled" strings as the per-channel toggles.
        writeValue(IF_STATUS_VAR, enable ? "enabled" : "disabled");
    }

    public String getIfInputChannel() throws CommandFailedException {
        String reply = readValue(IF_CHAN_VAR);
        return reply;
    }

    public void setIfInputChannel(String channel) throws CommandFailedException {
        // The channel string is sent unchanged.
        writeValue(IF_CHAN_VAR, channel);
    }

    public long getIfOutputFrequency() throws CommandFailedException {
        String reply = readValue(IF_FREQ_VAR);
        return Long.parseLong(reply);
    }

    public void setIfOutputFrequency(long frequency) throws CommandFailedException {
        // Written as a decimal integer, unlike the RF setters, which go through setConfigValue.
        writeValue(IF_FREQ_VAR, String.valueOf(frequency));
    }

    /**
     * Has no display name; toString is the constant name.
     */
    public enum DataFlowMode {

        BLOCK("block"),
        CONTINUOUS("continuous");

        protected final String controllerName;

        private DataFlowMode(String controllerName) {
            this.controllerName = controllerName;
        }

        public String getControllerName() {
            return controllerName;
        }

        /**
         * Exact, case-sensitive lookup; unknown text gives null and null input throws
         * NullPointerException.
         */
        public static DataFlowMode getFromController(String controllerName) {
            for (DataFlowMode mode : DataFlowMode.values()) {
                if (controllerName.equals(mode.getControllerName())) {
                    return mode;
                }
            }
            return null;
        }

    }

    /**
     * LED behaviours; toString gives the display name.
     */
    public enum LedMode {

        BLACKOUT("Blackout", "blackout"),
        NORMAL("Normal", "normal"),
        BLINK("Blink", "blink");

        protected final String displayName;
        protected final String controllerName;

        private LedMode(String displayName, String controllerName) {
            this.displayName = displayName;
            this.controllerName = controllerName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getControllerName() {
            return controllerName;
        }

        /**
         * Same exact-match lookup as the other enums.
         */
        public static LedMode getFromController(String controllerName) {
            for (LedMode mode : LedMode.values()) {
                if (controllerName.equals(mode.getControllerName())) {
                    return mode;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return displayName;
        }

    }

    /**
     * Sources for the reference PLL, with the same controller strings as PpsSource.
     */
    public enum ReferencePllSource {

        INTERNAL("Internal", "internal"), EXTERNAL("External", "external");

        protected final String displayName;
        protected final String controllerName;

        private ReferencePllSource(String displayName, String controllerName) {
            this.displayName = displayName;
            this.controllerName = controllerName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getControllerName() {
            return controllerName;
        }

        /**
         * Exact-match lookup; unknown gives null.
         */
        public static ReferencePllSource getFromController(String controllerName) {
            for (ReferencePllSource source : ReferencePllSource.values()) {
                if (controllerName.equals(source.getControllerName())) {
                    return source;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return displayName;
        }

    }

    /**
     * Preselector bands. The controller name is a bare MHz range such as "350-800", or "bypass" or
     * "auto"; the display name spells out the units.
     */
    public enum PreselectFilter {

        PRESELECT_70_160("70MHz-160MHz", "70-160"),
        PRESELECT_150_400("150MHz-400MHz", "150-400"),
        PRESELECT_350_800("350MHz-800MHz", "350-800"),
        PRESELECT_750_1600("750MHz-1600MHz", "750-1600"),
        PRESELECT_1300_3000("1300MHz-3000MHz", "1300-3000"),
        RESELECT_2700_6000("2700MHz-6000MHz", "2700-6000"),
        PRESELECT_BYPASS("None", "bypass"),
        PRESELECT_AUTO("Auto", "auto");

        protected final String displayName;
        protected final String controllerName;

        private PreselectFilter(String displayName, String controllerName) {
            this.displayName = displayName;
            this.controllerName = controllerName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getControllerName() {
            return controllerName;
        }

        /**
         * Returns null if the controller reports a band not listed here.
         */
        public static PreselectFilter getFromController(String controllerName) {
            for (PreselectFilter filter : PreselectFilter.values()) {
                if (controllerName.equals(filter.getControllerName())) {
                    return filter;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return displayName;
        }

    }

    // Enum for the gain mode
    public enum RxGainMode {

        /**
         * Mode names match what isAutomaticGainControlEnabled compares against, though that method
         * compares strings directly.
         */
        MANUAL("manual"),
        AUTOMATIC("automatic");

        protected final String modeName;

        private RxGainMode(String enableString) {
            this.modeName = enableString;
        }

        public String getModeName() {
            return modeName;
        }

        /**
         * Case-sensitive, unlike isAutomaticGainControlEnabled, which ignores case.
         */
        public static RxGainMode getFromModeName(String modeName) {
            for (RxGainMode mode : RxGainMode.values()) {
                if (modeName.equals(mode.getModeName())) {
                    return mode;
                }
            }
            return null;
        }

    }

    /**
     * Preset pairs in which bandwidth is 0.7 of the sample rate, e.g. 1560000 × 0.7 = 1092000 and
     * 50000000 × 0.7 = 35000000.
     */
    public enum SampleRateAndBandwidth {

        SAMPLE_RATE_BANDWIDTH_1("1.56 Msps / 1.09 MHz", 1560000, 1092000),
        SAMPLE_RATE_BANDWIDTH_3("3.12 Msps / 2.18 MHz", 3120000, 2184000),
        SAMPLE_RATE_BANDWIDTH_6("6.25 Msps / 4.38 MHz", 6250000, 4375000),
        SAMPLE_RATE_BANDWIDTH_12("12.5 Msps / 8.75 MHz", 12500000, 8750000),
        SAMPLE_RATE_BANDWIDTH_25("25 Msps / 17.5 MHz", 25000000, 17500000),
        SAMPLE_RATE_BANDWIDTH_50("50 Msps / 35 MHz", 50000000, 35000000);

        protected final String displayName;
        protected final Frequency sampleRate;
        protected final Frequency bandwidth;

        private SampleRateAndBandwidth(String displayName, long sampleRate, long bandwidth) {
            this.displayName = displayName;
            this.sampleRate = new Frequency(sampleRate);
            this.bandwidth = new Frequency(bandwidth);
        }

        public String getDisplayName() {
            return displayName;
        }

        public Frequency getSampleRate() {
            return sampleRate;
        }

        public Frequency getBandwidth() {
            return bandwidth;
        }

        /**
         * Returns the row whose sample rate and bandwidth both match the given values, else null;
         * a rate that matches with a different bandwidth finds nothing.
         */
        public static SampleRateAndBandwidth getFromController(Frequency actualSampleRate, Frequency actualBandwidth) {
            for (SampleRateAndBandwidth sampleRateAndBandwidth : SampleRateAndBandwidth.values()) {
                if (sampleRateAndBandwidth.getSampleRate().getValue() == actualSampleRate.getValue()
                        && sampleRateAndBandwidth.getBandwidth().getValue() == actualBandwidth.getValue()) {
                    return sampleRateAndBandwidth;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return displayName;
        }

    }

    private String validateAndBeautifyMacAddress(String stringMacAddress) throws ParseException {
        // StringTokenizer treats consecutive colons as one, so "aa::bb" yields two tokens, and a
        // leading or trailing colon is ignored.
        StringTokenizer tokenizer = new StringTokenizer(stringMacAddress, ":");
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; ++i) {
            // Exactly six hex groups are required; fewer throws here and more throws after the
            // loop.
            if (!tokenizer.hasMoreTokens()) {
                throw new ParseException("Too few bytes", 0);
            }
            String token = tokenizer.nextToken();
            int value;
            try {
                // Parsing uses base 16 and accepts a sign, so "-1" parses and is rejected by the
                // range check below, while "+ff" gives 255.
                value = Integer.parseInt(token, 16);
            } catch (NumberFormatException ex) {
                throw new ParseException("Not an integer", 0);
            }

            // Each group must fit one byte, e.g. "100" (256) fails.
            if (value < 0 || value >= 256) {
                throw new ParseException("Byte out of range", 0);
            }
            macBytes[i] = (byte) value;
        }
        if (tokenizer.hasMoreTokens()) {
            throw new ParseException("Too many bytes", 0);
        }

        StringBuilder sb = new StringBuilder(6 * 2 + 5);
        // The masked byte is printed as two lower-case hex digits with no separators, e.g.
        // "0:1A:2b:3:4:5" becomes "001a2b030405".
        for (byte b : macBytes) {
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

}
