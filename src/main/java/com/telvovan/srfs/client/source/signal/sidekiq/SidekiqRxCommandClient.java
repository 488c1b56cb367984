/*
 * Turns Sidekiq receiver settings into named controller variables, through the getConfigValue,
 * setConfigValue and readValue calls inherited from SignalCommandClient, and parses the replies
 * back into Java values. The gain and gain mode setters then fire a property change on the
 * SidekiqRxSource this client was built with, so listeners on that source hear of the change.
 * getConfiguration gathers the separate values, or one stored reply chosen by config id, into a
 * SidekiqRxConfig, and setConfiguration applies a config field by field in a fixed order. The
 * frequency, sample rate and bandwidth bounds are static fields that system properties can
 * override when the class loads.
 */
package com.telvovan.srfs.client.source.signal.sidekiq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.BoundsL;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.SrfsCommandReply;
import com.telvovan.srfs.client.source.signal.SignalCommandClient;

public class SidekiqRxCommandClient extends SignalCommandClient {
    /**
     * Receiver gain range, 0 to 76 inclusive, in steps of 1, exposed as public constants.
     */
    public static final int SRFS_SOURCE_SIDEKIQ_RX_GAIN_MAX = 76;
    public static final int SRFS_SOURCE_SIDEKIQ_RX_GAIN_MIN = 0;
    public static final int SRFS_SOURCE_SIDEKIQ_RX_GAIN_RESOLUTION = 1;

    /**
     * Keys of controller variables, passed unchanged as the name in getConfigValue, setConfigValue
     * and readValue calls.
     */
    public static final String ACTUAL_BANDWIDTH_VAR = "actual_bandwidth";
    public static final String ACTUAL_SAMPLE_RATE_VAR = "actual_sample_rate";
    public static final String DECIMATION_VAR = "decimation";
    public static final String DATAFLOW_MODE_VAR = "data_flow_mode";
    public static final String TEMP_VAR = "temp";
    public static final String GPS_FIX_VAR = "gps_fix";

    /**
     * Further per-setting keys; SidekiqRxSource reuses these same strings as its property names,
     * so an event fired under RX_GAIN_VAR matches RX_GAIN_PROPERTY.
     */
    public static final String RX_GAIN_VAR = "rx_gain";
    public static final String RX_GAIN_MODE_VAR = "gain_mode";
    public static final String RX_PATH_VAR = "rx_input";
    public static final String PRESELECT_FILTER_VAR = "preselect";
    public static final String FRONT_LNA_VAR = "front_lna";
    public static final String RXVGA1_GAIN_VAR = "rxvga1_gain";
    public static final String RXVGA2_GAIN_VAR = "rxvga2_gain";
    public static final String LOWPASS_FILTER_VAR = "rx_lpf";
    public static final String WARP_VOLTAGE_VAR = "warp_voltage";
    public static final String SECOND_LNA_GAIN_VAR = "second_lna_gain";
    public static final String STEP_ATTEN_VAR = "step_atten";

    // bounds may be overridden through system properties
    public static final BoundsL SIDEKIQ_CENTER_FREQUENCY_BOUNDS = new BoundsL(Long.getLong("sidekiq_center_frequency_min", 47000000L),Long.getLong("sidekiq_center_frequency_max", 6000000000L),1);
    /**
     * Long.getLong reads the named system property and falls back to the default, 233000 to
     * 55000000 here, when the property is absent or is not a valid long; the values are fixed once
     * the class loads.
     */
    public static final BoundsL SIDEKIQ_SAMPLE_RATE_BOUNDS = new BoundsL(Long.getLong("sidekiq_sample_rate_min", 233000L),Long.getLong("sidekiq_sample_rate_max", 55000000L),1);

    /**
     * Bandwidth bounds default to 233000 through 61440000 and are overridden by system properties
     * in the same way.
     */
    public static final BoundsL SIDEKIQ_BANDWIDTH_BOUNDS = new BoundsL(Long.getLong("sidekiq_bandwidth_min", 233000L),Long.getLong("sidekiq_bandwidth_max", 61440000L),1);

    /**
     * List of valid Sidekiq receiver gain control modes.
     */
    public static enum RxGainMode {
        MANUAL("manual"),
        AUTOMATIC("automatic");

        protected final String modeName;

        RxGainMode(String name) {
            this.modeName = name;
        }

        public String getModeName() {
            return modeName;
        }

        /**
         * Matches the exact, case-sensitive mode name and returns null when none matches; a null
         * name throws NullPointerException because equals is called on it.
         */
        public static RxGainMode getFromModeName(String name) {
            for(RxGainMode mode : RxGainMode.values()) {
                if(name.equals(mode.getModeName())){
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * List of data mode types for the Sidekiq.
     */
    public static enum DataFlowMode {
        BLOCK("block"),
        CONTINUOUS("continuous");

        protected final String controllerName;

        DataFlowMode(String controllerName) {
            this.controllerName = controllerName;
        }

        public String getControllerName() {
            return controllerName;
        }

        /**
         * Same rule as RxGainMode: an exact, case-sensitive match, null for an unknown name, and
         * NullPointerException for a null name.
         */
        public static DataFlowMode getFromController(String controllerName) {
            for(DataFlowMode dfMode : DataFlowMode.values()) {
                if(controllerName.equals(dfMode.getControllerName())) {
                    return dfMode;
                }
            }
            return null;
        }
    }

    /**
     * The source passed here is what getSource later casts back to SidekiqRxSource, so it must be
     * that type for the cast to succeed.
     */
    public SidekiqRxCommandClient(SRFSCommandClient commandClient, SidekiqRxSource signalSource) {
        super(commandClient, signalSource);
    }

    @Override
    public SidekiqRxSource getSource() {
        return (SidekiqRxSource)super.getSource();
    }

    /*
     * Control features
     */
    /**
     * Enables the source on the Controller.
     */
    @Override
    @Deprecated
    public void configureWithDefaults() throws CommandFailedException {
        // Only sets the status variable to enabled; no other default is applied.
        setConfigValue("status", "enabled");
    }

    @Override
    public BoundsL getCenterFrequencyBounds() {
        return SIDEKIQ_CENTER_FREQUENCY_BOUNDS;
    }

    @Override
    public BoundsL getSampleRateBounds() {
        return SIDEKIQ_SAMPLE_RATE_BOUNDS;
    }

    /**
     * Compares the stored gain_mode ignoring case, so AUTOMATIC and Automatic both count as on;
     * any other value, manual included, counts as off.
     */
    public boolean isAutomaticGainControlEnabled() throws CommandFailedException {
        String mode = getConfigValue(RX_GAIN_MODE_VAR);
        return mode.equalsIgnoreCase(RxGainMode.AUTOMATIC.getModeName());
    }

    public void setAutomaticGainControlEnabled(boolean enable) throws CommandFailedException {
        // Writes the mode name first and fires only if that succeeds; the old value is reported as
        // !enable, so old and new always differ, whatever the mode was before.
        setConfigValue(RX_GAIN_MODE_VAR, enable? RxGainMode.AUTOMATIC.getModeName(): RxGainMode.MANUAL.getModeName());
        getSource().firePropertyChange(RX_GAIN_MODE_VAR, !enable, enable);
    }

    public int getRxGain() throws CommandFailedException {
        // Parses the reply as a double, then the cast truncates toward zero, so "12.7" gives 12
        // and "-0.5" gives 0; a non-numeric reply throws NumberFormatException.
        return (int)Double.parseDouble(getConfigValue(RX_GAIN_VAR));
    }

    public void setRxGain(int gain) throws CommandFailedException {
        setConfigValue(RX_GAIN_VAR, gain);
        // The old value is always reported as -1, so a change to any gain fires.
        getSource().firePropertyChange(RX_GAIN_VAR, -1, gain);
    }

    public void setRxGain(int gain, String channel) throws CommandFailedException{
        // Prefixes the key with the channel, so channel "A" writes "A:rx_gain", but the event
        // carries the plain rx_gain name with no channel and reports the old value as -1.
        setConfigValue(channel+":"+RX_GAIN_VAR, gain);
        getSource().firePropertyChange(RX_GAIN_VAR,-1,gain);
    }

    /**
     * A lookup that throws, or that yields null, both mean the controller has no decimation
     * variable, so this method never throws.
     */
    public boolean isDecimationAvailable() {
        String decimationStr = null;
        try {
            decimationStr = getConfigValue(DECIMATION_VAR);
        } catch(Exception ignored) {
        }
        return decimationStr != null;
    }

    @Override
    public SidekiqRxConfig getConfiguration() throws CommandFailedException {
        // Built from separate getter calls in this order; a failure in any of them aborts with
        // CommandFailedException and no partial config is returned. Decimation is not filled in
        // here, unlike the config-id variant.
        SidekiqRxConfig config = new SidekiqRxConfig();
        config.setCenterFrequency(getCenterFrequency());
        config.setSampleRate(getSampleRate());
        config.setBandwidth(getBandwidth());
        config.setAutomaticGainControlEnabled(isAutomaticGainControlEnabled());
        config.setRxGain(getRxGain());

        // handle the calibration factor, if set in the configuration file
        String calibrationFactorStr = getConfigValue("rx_calibration_factor");
        // Power counts as calibrated only when rx_calibration_factor is present, not empty, not
        // the word relative in any case, and parses as a double; "-3.5" sets a factor of -3.5,
        // while "relative" or "abc" leave it uncalibrated with no factor set.
        if(calibrationFactorStr != null && !calibrationFactorStr.isEmpty() && !"relative".equalsIgnoreCase(calibrationFactorStr)) {
            try {
                double calibrationFactor = Double.parseDouble(calibrationFactorStr);

                // flag the calibration is set to true
                config.setIsCalibratedPower(true);
                // set the power calibration factor
                config.setPowerCalibrationFactor(calibrationFactor);
            } catch(NumberFormatException nfe) {
                config.setIsCalibratedPower(false);
            }
        } else {
            config.setIsCalibratedPower(false);
        }

        return config;
    }

    @Override
    public SidekiqRxConfig getConfiguration(int configId, String channel) throws CommandFailedException {
        // Values come from the one stored reply for configId rather than from a query per setting;
        // the calibration factor is the exception and still comes from the controller's current
        // value through getConfigValue.
        SrfsCommandReply reply = getConfigIdReply(configId);

        SidekiqRxConfig config = new SidekiqRxConfig();
        try {
            // Frequency and sample rate arrive as doubles and the cast truncates them to long, so
            // 1.0e9 gives 1000000000 and 2.5e6 gives 2500000.
            config.setCenterFrequency((long) reply.getDouble("frequency"));
            config.setSampleRate((long) reply.getDouble("sample_rate"));

            // in SRFS, this property is reported via the string "automatic"; anything else is treated as false
            String gainModeStr = reply.getString(RX_GAIN_MODE_VAR);
            config.setAutomaticGainControlEnabled(gainModeStr.equalsIgnoreCase(RxGainMode.AUTOMATIC.getModeName()));
            config.setRxGain(reply.getInteger(RX_GAIN_VAR));

            // Bandwidth is read from the actual_bandwidth key and truncated to long.
            config.setBandwidth((long) reply.getDouble(ACTUAL_BANDWIDTH_VAR));
            // handle the calibration factor, if set in the configuration file
            String calibrationFactorStr = getConfigValue("rx_calibration_factor");
            // Same calibration rule as in getConfiguration(): present, not empty, not relative,
            // and parseable as a double.
            if(calibrationFactorStr != null && !calibrationFactorStr.isEmpty() && !"relative".equalsIgnoreCase(calibrationFactorStr)) {
                try {
                    double calibrationFactor = Double.parseDouble(calibrationFactorStr);

                    // flag the calibration is set to true
                    config.setIsCalibratedPower(true);
                    // set the power calibration factor
                    config.setPowerCalibrationFactor(calibrationFactor);
                } catch(NumberFormatException nfe) {
                    config.setIsCalibratedPower(false);
                }
            } else {
                config.setIsCalibratedPower(false);
            }

            // set decimation, if provided
            if(reply.isValueAvailable(DECIMATION_VAR)) {
                config.setDecimation((int) reply.getDouble(DECIMATION_VAR));
            } else {
                // A reply without decimation defaults to 1, that is, no decimation.
                config.setDecimation(1);
            }

        } catch(IllegalArgumentException iae) {
            // Parse errors from the reply getters, including NumberFormatException, which extends
            // IllegalArgumentException, are rewrapped so callers only ever see
            // CommandFailedException.
            throw new CommandFailedException("Something went wrong parsing the configuration reply: " + iae);
        }

        return config;
    }

    public void setConfiguration(SidekiqRxConfig config) throws CommandFailedException {
        // Applies frequency, sample rate, bandwidth, gain mode and then gain; a failure stops
        // partway and leaves the earlier settings applied. Gain is written even when automatic
        // mode is on, and decimation and the calibration factor are not sent.
        setCenterFrequency(config.getCenterFrequency());
        setSampleRate(config.getSampleRate());
        setBandwidth(config.getBandwidth());
        setAutomaticGainControlEnabled(config.isAutomaticGainControlEnabled());
        setRxGain(config.getRxGain());
    }

    /**
     * Is a GPS fix acquired?<br>
     * Reads indicator whether a fix has been acquired or not.<br>
     * @return true if GPS fix has been acquired; false otherwise
     * @throws CommandFailedException
     */
    public boolean isGpsFixAcquired() throws CommandFailedException {
        // A case-insensitive match on acquired; any other reading gives false.
        return readValue(GPS_FIX_VAR).equalsIgnoreCase("acquired");
    }

    public int getTemp() throws CommandFailedException {
        String reply = readValue(TEMP_VAR);
        // The reply must be an integer string, so "41.5" throws NumberFormatException.
        return Integer.parseInt(reply);
    }

    public void setDataFlowMode(DataFlowMode mode) throws CommandFailedException {
        // Sends the controller name, block or continuous; a null mode throws NullPointerException.
        setConfigValue(DATAFLOW_MODE_VAR, mode.getControllerName());
    }

    public DataFlowMode getDataFlowMode() throws CommandFailedException {
        String mode = getConfigValue(DATAFLOW_MODE_VAR);
        // Null whenever the controller reports anything other than the two exact names, so callers
        // must check for null.
        DataFlowMode df = DataFlowMode.getFromController(mode);
        return df;
    }
}
