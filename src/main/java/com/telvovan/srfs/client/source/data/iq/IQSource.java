/*
 * Client-side model of an IQ data source: a DataSource reporting type IQ that also holds the
 * signal source and optional channel set by its IQCommandClient. parse_2 returns an IQSource only
 * when DataSource.parse yields a source whose name contains IQ in any letter case, and null
 * otherwise.
 */
package com.telvovan.srfs.client.source.data.iq;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.data.DataSourceType;
import com.telvovan.srfs.client.source.signal.SignalSink;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class IQSource extends DataSource implements SignalSink {

	protected SignalSource signalSource = null;
	/**
	 * Empty until the two-argument setSignalSource sets it; the one-argument form leaves the
	 * previous channel as it was.
	 */
	protected String channel = "";
	
	public static DataSource parse(String input) {
		return parse_2(input);
	}

	
	public IQSource() {
		
	}

	
	public IQSource(DataSource dataSource) {
		super(dataSource);
	}
	
	public DataSourceType getType() {
		return DataSourceType.IQ;
	}	
	
	public IQCommandClient getCommandClient() {
		IQCommandClient iqCommandClient = null;
		
		if (commandClient != null) {
			// Throws ClassCastException if the held client is of another type.
			iqCommandClient = (IQCommandClient) commandClient;
		}
		return iqCommandClient;
	}
	
	///////////////////////////////////////////////////////////////////////////

	public void setSignalSource(SignalSource signalSource) {
		this.signalSource = signalSource;		
	}

	public void setSignalSource(String channel, SignalSource signalSource) {
		this.channel = channel;
		this.signalSource = signalSource;		
		System.out.println(getClass().getName()+" - setSignalSource - channel: "+this.channel+", signalSource: "+this.signalSource);
	}
	
	public SignalSource getSignalSource() {
		return signalSource;
	}
	
	public String getChannel() {
		return channel;
	}	
	
	///////////////////////////////////////////////////////////////////////////

	public static IQSource parse_2(String input) {
		IQSource iq = null;
		DataSource source = DataSource.parse(input);
		
		if (source != null) {
			// Matches case-insensitively anywhere in the name, so rx_iq0 is accepted.
			if (source.getName().toUpperCase().contains("IQ")) {
				iq = new IQSource(source);
			}
		}
		
		return iq;
	}
}
