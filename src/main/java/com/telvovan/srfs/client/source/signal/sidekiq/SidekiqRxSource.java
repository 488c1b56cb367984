/*
 * Represents a Sidekiq receiver as a SignalSource wrapping a DataSource, and publishes the
 * property names that listeners should watch. Each name is the same string as the matching
 * controller variable in SidekiqRxCommandClient, so the events that client fires, rx_gain after
 * setRxGain and gain_mode after setAutomaticGainControlEnabled, arrive under RX_GAIN_PROPERTY and
 * AUTOMATIC_GAIN_CONTROL_PROPERTY.
 */
package com.telvovan.srfs.client.source.signal.sidekiq;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class SidekiqRxSource extends SignalSource {
    /**
     * Events under this name carry Boolean old and new values, not the mode strings stored on the
     * controller.
     */
    public static final String AUTOMATIC_GAIN_CONTROL_PROPERTY   = SidekiqRxCommandClient.RX_GAIN_MODE_VAR;
    public static final String RX_GAIN_PROPERTY                  = SidekiqRxCommandClient.RX_GAIN_VAR;
    public static final String DECIMATION_PROPERTY               = SidekiqRxCommandClient.DECIMATION_VAR;

    public static final String RX_PATH_PROPERTY     = SidekiqRxCommandClient.RX_PATH_VAR;
    public static final String PRESELECT_FILTER_PROPERTY = SidekiqRxCommandClient.PRESELECT_FILTER_VAR;
    public static final String FRONT_LNA_PROPERTY = SidekiqRxCommandClient.FRONT_LNA_VAR;
    public static final String RXVGA1_GAIN_PROPERTY = SidekiqRxCommandClient.RXVGA1_GAIN_VAR;
    public static final String RXVGA2_GAIN_PROPERTY = SidekiqRxCommandClient.RXVGA2_GAIN_VAR;
    public static final String LOWPASS_FILTER_PROPERTY      = SidekiqRxCommandClient.LOWPASS_FILTER_VAR;
    public static final String WARP_VOLTAGE_PROPERTY   = SidekiqRxCommandClient.WARP_VOLTAGE_VAR;
    public static final String SECOND_LNA_GAIN_PROPERTY    = SidekiqRxCommandClient.SECOND_LNA_GAIN_VAR;
    public static final String STEP_ATTEN_PROPERTY    = SidekiqRxCommandClient.STEP_ATTEN_VAR;

    public SidekiqRxSource(DataSource source) {
        super(source);
    }
}
