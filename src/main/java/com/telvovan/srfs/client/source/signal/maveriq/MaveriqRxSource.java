/*
 * Signal source for a Maveriq Rx module that adds property names on top of SignalSource.
 * MaveriqRxCommandClient fires property changes on it under these names. Per-channel names get ":"
 * and the channel appended, for example "rx_gain:A1", while warp voltage and decimation are fired
 * with no suffix.
 */
package com.telvovan.srfs.client.source.signal.maveriq;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.signal.SignalSource;

/**
 * This source type allows interaction with a dedicated Maveriq Rx module.
 */
public class MaveriqRxSource extends SignalSource {
	
	public final static String AUTOMATIC_GAIN_CONTROL_PROPERTY = MaveriqRxCommandClient.RX_GAIN_MODE_VAR;
	public final static String RX_GAIN_PROPERTY = MaveriqRxCommandClient.RX_GAIN_VAR;
	public final static String LNA1_PROPERTY = MaveriqRxCommandClient.LNA1_VAR;
	public final static String LNA2_PROPERTY = MaveriqRxCommandClient.LNA2_VAR;
	public final static String STEP_ATTEN_PROPERTY = MaveriqRxCommandClient.STEP_ATTEN_VAR;
	/**
	 * Differs from the controller variable "preselect_filter", so listeners must match on this
	 * constant, not on the variable name.
	 */
	public final static String PRESELECT_FILTER_PROPERTY = "preselect";
	
	public final static String LOWPASS_FILTER_PROPERTY = "rx_lpf";
	public final static String RX_PATH_PROPERTY = "rx_input";
	public final static String RXVGA1_GAIN_PROPERTY = "rxvga1_gain";
	public final static String RXVGA2_GAIN_PROPERTY = "rxvga2_gain";
	public final static String WARP_VOLTAGE_PROPERTY = "warp_voltage";
	public final static String DECIMATION_PROPERTY = "decimation";
	public final static String BANDWIDTH_PROPERTY = "bandwidthProperty";
	
	public MaveriqRxSource(DataSource dataSource) {
		super(dataSource);
	}
}
