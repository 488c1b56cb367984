/*
 * Exposes one fixed receive source of SimpleSrfsClient through the MatchstiqClient interface. Each
 * getter and setter casts the inherited signal command client to MatchstiqRxCommandClient and
 * forwards the call, so any CommandFailedException comes from that client. The constructors that
 * take a ConnectionRequester<MatchstiqClient> wrap it in a ConnectionRequester<SrfsClient> and
 * register that with the parent. The wrapper reports each connection with this object as the
 * source and passes disconnect status through unchanged.
 */
package com.telvovan.srfs.client;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;
import com.telvovan.tech.rf.IQHandler;

public class SimpleMatchstiqClient extends SimpleSrfsClient implements MatchstiqClient {
	
	/**
	 * The source name every address-and-port constructor passes to the parent.
	 */
	public static final String MATCHSTIQ_SOURCE_NAME = "MATCHSTIQ-RX";
	
	/**
	 * Builds on an existing SimpleSrfsClient by handing it to the parent constructor; no fixed
	 * source name is passed here.
	 */
	public SimpleMatchstiqClient(SimpleSrfsClient client) {
		super(client);
		
	}

	/**
	 * Connection events go to the requester set with setConnectionRequester, with this object as
	 * the source.
	 */
	public SimpleMatchstiqClient(String address, int port) {
		// The third argument is null, which is the streaming IQ handler's position in the
		// four-argument constructor, so no handler is installed.
		super(address, port, MATCHSTIQ_SOURCE_NAME, null, null);
	}

	public SimpleMatchstiqClient(String address, int port, final ConnectionRequester<MatchstiqClient> requester) {
		super(address, port, MATCHSTIQ_SOURCE_NAME, null, null);
		
		// The adapter is needed because the parent accepts only ConnectionRequester<SrfsClient>,
		// while the caller listens for MatchstiqClient events.
		super.setConnectionRequester(new ConnectionRequester<SrfsClient>() {
			@Override
			public void handleConnected(SrfsClient source) {
				// A null requester is allowed; events are then dropped silently.
				if (requester != null) {
					// The event passes this wrapper rather than the parent's source argument, so
					// the listener receives the MatchstiqClient type it expects.
					requester.handleConnected(SimpleMatchstiqClient.this);
				}
			}

			@Override
			public void handleDisconnected(boolean normal, String status) {
				if (requester != null) {
					requester.handleDisconnected(normal, status);
				}
			}
		});
	}
	
	public SimpleMatchstiqClient(String address, int port, IQHandler streamingIqHandler, final ConnectionRequester<MatchstiqClient> requester) {
		// Same as the requester-only constructor, but it also passes streamingIqHandler to the
		// parent for incoming IQ data.
		super(address, port, MATCHSTIQ_SOURCE_NAME, streamingIqHandler, null);
		
		super.setConnectionRequester(new ConnectionRequester<SrfsClient>() {
			@Override
			public void handleConnected(SrfsClient source) {
				if (requester != null) {
					requester.handleConnected(SimpleMatchstiqClient.this);
				}
			}

			@Override
			public void handleDisconnected(boolean normal, String status) {
				if (requester != null) {
					requester.handleDisconnected(normal, status);
				}
			}
		});
	}
	
	
	@Override
	public MatchstiqRxCommandClient getSignalCommandClient() {
		return (MatchstiqRxCommandClient)super.getSignalCommandClient();
	}

	/**
	 * Each accessor from here on forwards straight to the signal command client, with no caching
	 * or checks of its own.
	 */
	@Override
	public boolean isFrontLnaEnabled() throws CommandFailedException {
		return this.getSignalCommandClient().isFrontLnaEnabled();
	}

	@Override
	public void setFrontLnaEnabled(boolean enable)
			throws CommandFailedException {
		this.getSignalCommandClient().setFrontLnaEnabled(enable);
	}

	

	@Override
	public double getStepAttenuation() throws CommandFailedException {
		return this.getSignalCommandClient().getStepAttenuation();
	}

	@Override
	public void setStepAttenuation(double stepAtten)
			throws CommandFailedException {
		this.getSignalCommandClient().setStepAttenuation(stepAtten);
	}

	@Override
	public int getSecondLnaGain() throws CommandFailedException {
		return this.getSignalCommandClient().getSecondLnaGain();
	}

	@Override
	public void setSecondLnaGain(int secondLnaGain)
			throws CommandFailedException {
		this.getSignalCommandClient().setSecondLnaGain(secondLnaGain);
	}
	

	@Override
	public int getRxVga1Gain() throws CommandFailedException {
		return this.getSignalCommandClient().getRxVga1Gain();
	}

	@Override
	public void setRxVga1Gain(int vgaGain) throws CommandFailedException {
		this.getSignalCommandClient().setRxVga1Gain(vgaGain);
	}

	@Override
	public int getRxVga2Gain() throws CommandFailedException {
		return this.getSignalCommandClient().getRxVga2Gain();
	}

	@Override
	public void setRxVga2Gain(int vgaGain) throws CommandFailedException {
		this.getSignalCommandClient().setRxVga2Gain(vgaGain);
	}

	@Override
	public MatchstiqRxCommandClient.PreselectFilter getPreselectFilter() throws CommandFailedException {
		return this.getSignalCommandClient().getPreselectFilter();
	}

	@Override
	public void setPreselectFilter(MatchstiqRxCommandClient.PreselectFilter filter)
			throws CommandFailedException {
		this.getSignalCommandClient().setPreselectFilter(filter);
	}

	@Override
	public int getLowPassFilterBandwidth() throws CommandFailedException {
		return this.getSignalCommandClient().getLowPassFilterBandwidth();
	}

	@Override
	public void setLowPassFilterBandwidth(int lowpassFilterBandwidth)
			throws CommandFailedException {
		this.getSignalCommandClient().setLowPassFilterBandwidth(lowpassFilterBandwidth);
	}

	@Override
	public int getWarpVoltage() throws CommandFailedException {
		return this.getSignalCommandClient().getWarpVoltage();
	}

	@Override
	public void setWarpVoltage(int warpVoltage) throws CommandFailedException {
		this.getSignalCommandClient().setWarpVoltage(warpVoltage);
	}

	@Override
	public int getDecimation() throws CommandFailedException {
		return this.getSignalCommandClient().getDecimation();
	}

	@Override
	public void setDecimation(int decimation) throws CommandFailedException {
		this.getSignalCommandClient().setDecimation(decimation);
	}

	@Override
	public boolean isGpsFixAcquired() throws CommandFailedException {
		return this.getSignalCommandClient().isGpsFixAcquired();
	}

	@Override
	public int getTemp() throws CommandFailedException {
		return this.getSignalCommandClient().getTemp();
	}

	/**
	 * Passes the whole configuration object to the command client in one call rather than setting
	 * each field separately.
	 */
	@Override
	public void setConfiguration(MatchstiqRxConfig config)
			throws CommandFailedException {
		this.getSignalCommandClient().setConfiguration(config);
	}

	@Override
	public MatchstiqRxConfig getConfiguration() throws CommandFailedException {
		return this.getSignalCommandClient().getConfiguration();
	}

	@Override
	public void setDataFlowMode(MatchstiqRxCommandClient.DataFlowMode mode)
			throws CommandFailedException {
		this.getSignalCommandClient().setDataFlowMode(mode);
	}

	@Override
	public MatchstiqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException {
		return this.getSignalCommandClient().getDataFlowMode();
	}

	/**
	 * Returns a constant and sends no command, so it works even before connecting.
	 */
	@Override
	public String getApplicationName() {
		return "Matchstiq";
	}

	/**
	 * Unlike its neighbours this declares no CommandFailedException, so the command client's
	 * answer must not need a command that can fail.
	 */
	@Override
	public boolean isDecimationAvailable() {
		return this.getSignalCommandClient().isDecimationAvailable();
	}

	@Override
	public int getRxPath() throws CommandFailedException {
		return this.getSignalCommandClient().getRxPath();
	}

	@Override
	public void setRxPath(int path) throws CommandFailedException {
		this.getSignalCommandClient().setRxPath(path);
	}

}
