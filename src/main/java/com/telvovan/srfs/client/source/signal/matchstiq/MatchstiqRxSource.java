/*
 * Holds the source that MatchstiqRxCommandClient casts getSource() to and fires a property change
 * on after each Matchstiq setter; it adds only property-name constants to SignalSource.
 */
package com.telvovan.srfs.client.source.signal.matchstiq;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.signal.SignalSource;

/**
 * MatchstiqRxCommandClient-specific source class.
 * 
 *
 */
public class MatchstiqRxSource extends SignalSource {
	/**
	 * Each value equals the client's matching *_VAR label, which is the name events are fired
	 * under, so changing one side alone stops listeners from matching.
	 */
	public static final String STEP_ATTEN_PROPERTY = "step_atten";
	
	public static final String FRONT_LNA_PROPERTY = "front_lna";
	public static final String SECOND_LNA_GAIN_PROPERTY = "second_lna_gain";
	
	public static final String RXVGA1_GAIN_PROPERTY = "rxvga1_gain";
	public static final String RXVGA2_GAIN_PROPERTY = "rxvga2_gain";
	
	public static final String LOWPASS_FILTER_PROPERTY = "rx_lpf";
	public static final String PRESELECT_FILTER_PROPERTY = "preselect";
	
	public static final String WARP_VOLTAGE_PROPERTY = "warp_voltage";
	
	public static final String DECIMATION_PROPERTY = "decimation";
	
	public static final String RX_PATH_PROPERTY = "rx_input";

	/**
	 * Creates a new MatchstiqRxSource instance using the specified {@link DataSource}.
	 * 
	 * @param dataSource
	 */
	public MatchstiqRxSource(DataSource dataSource) {
		// Passes the data source straight to SignalSource.
		super(dataSource);
	}		
}
