/*
 * Links a sink to its SignalSource and to its SignalSinkCommand client.
 */
package com.telvovan.srfs.client.source.signal;

public interface SignalSink {

	public SignalSinkCommand getCommandClient();
	
	public SignalSource getSignalSource();
	public void setSignalSource(SignalSource source);
	
}
