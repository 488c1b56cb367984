/*
 * A DataSource whose type is SIGNAL and whose command client is cast to SignalCommandClient; the
 * two property names are the events that client fires when frequency or sample rate is set.
 */
package com.telvovan.srfs.client.source.signal;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.data.DataSourceType;

public class SignalSource extends DataSource {

	public static final String CENTER_FREQUENCY_PROPERTY = "centerFrequencyProperty";
	public static final String SAMPLE_RATE_PROPERTY = "sampleRateProperty";
	
	public SignalSource() { } 
	
	public SignalSource(DataSource dataSource) {
		super(dataSource);
	}
	
	@Override
	public DataSourceType getType() {
		return DataSourceType.SIGNAL;
	}
	
	@Override
	public SignalCommandClient getCommandClient() {
		return (commandClient != null) ? (SignalCommandClient)commandClient : null;
	}

}
