/*
 * Specialises SignalSource for the Quadratiq receiver by taking a DataSource and by naming its
 * settings with string property keys. The constants give each setting one shared key so callers do
 * not repeat string literals.
 */
package com.telvovan.srfs.client.source.signal.quadratiq;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class QuadratiqRxSource extends SignalSource {

    public static final String AUTOMATIC_GAIN_CONTROL_PROPERTY = "gain_mode";
    public static final String BANDWIDTH_PROPERTY = "bandwidthProperty";
    public static final String DECIMATION_PROPERTY = "decimation";
    public static final String LNA1_PROPERTY = "lna1";
    public static final String LNA2_PROPERTY = "lna2";
    public static final String LOWPASS_FILTER_PROPERTY = "rx_lpf";
    public static final String PRESELECT_FILTER_PROPERTY = "preselect";
    public static final String RX_GAIN_PROPERTY = "rx_gain";
    public static final String RX_PATH_PROPERTY = "rx_input";
    public static final String WARP_VOLTAGE_PROPERTY = "warp_voltage";

    /**
     * Passes the data source unchanged to SignalSource and adds no state of its own.
     */
    public QuadratiqRxSource(DataSource dataSource) {
        super(dataSource);
    }
}
