/*
 * Spreads Sidekiq receiver commands over several clients held in the inherited clients list, so
 * that they act as one. Each setter runs on the first client, then on the rest; reads come from
 * the first client only. Two reads combine all clients: a GPS fix counts only if every client has
 * one, and the temperature is the highest reported. Every method except isGpsFixAcquired uses
 * index 0, so at least one client must be present.
 */
package com.telvovan.srfs.client.source.signal.sidekiq.multi;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.SAClient;
import com.telvovan.srfs.client.SrfsClient;
import com.telvovan.srfs.client.multi.MultiSrfsClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxConfig;

import java.util.List;

public class MultiSidekiqClient extends MultiSrfsClient implements SidekiqClient {
	
	public MultiSidekiqClient() { super(); }
	public MultiSidekiqClient(SrfsClient...clients) { super(clients); }
	public MultiSidekiqClient(List<MultiSrfsClient> clients) { super(clients.toArray(new MultiSrfsClient[0])); }
	
	@Override
	public void add(SAClient client) {
		// Only SidekiqClient instances are accepted, so the unchecked casts in getSidekiqClient
		// and isGpsFixAcquired hold for clients added here.
		if(!(client instanceof SidekiqClient)) {
			throw new IllegalArgumentException("Can not mix client types");
		}
		
		super.add(client);
	}
	
	@Override
	public void remove(SAClient client) {
		super.remove(client);
	}
	
	/**
	 * Casts without a check and relies on the guard in add to keep the list homogeneous.
	 */
	protected SidekiqClient getSidekiqClient(int i) {
		return (SidekiqClient) clients.get(i);
	}
	
	@Override
	public void setConfiguration(SidekiqRxConfig config) throws CommandFailedException {
		// Client 0 is called outside any try block, so a failure here propagates at once and no
		// other client is touched.
		getSidekiqClient(0).setConfiguration(config);
		
		//Allow other clients to fail
		CommandFailedException failure = null;
		// Each later client is still tried after a failure, and every stack trace is printed, but
		// only the first exception is kept and thrown at the end. For example, if clients 1 and 2
		// both fail out of three, both are attempted and client 1's exception reaches the caller.
		// The same pattern is repeated in the other setters.
		for(int i = 1; i < clients.size(); i++) {
			try {
				getSidekiqClient(i).setConfiguration(config);
			} catch(CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public SidekiqRxConfig getConfiguration() throws CommandFailedException {
		// Reads only client 0, assuming the setters have kept all clients in step.
		return getSidekiqClient(0).getConfiguration();
	}

	@Override
	public boolean isAutomaticGainControlEnabled() throws CommandFailedException {
		return getSidekiqClient(0).isAutomaticGainControlEnabled();
	}

	@Override
	public void setAutomaticGainControlEnabled(boolean enable) throws CommandFailedException {
		getSidekiqClient(0).setAutomaticGainControlEnabled(enable);
		
		//Allow other clients to fail
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++) {
			try {
				getSidekiqClient(i).setAutomaticGainControlEnabled(enable);
			} catch(CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public int getGain() throws CommandFailedException {
		return getSidekiqClient(0).getGain();
	}

	@Override
	public void setRxGain(int gain) throws CommandFailedException {
		getSidekiqClient(0).setRxGain(gain);
		
		//Allow other clients to fail
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++) {
			try {
				getSidekiqClient(i).setRxGain(gain);
			} catch(CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}
	
	
	@Override
	public void setDataFlowMode(SidekiqRxCommandClient.DataFlowMode mode) throws CommandFailedException {
		getSidekiqClient(0).setDataFlowMode(mode);
		
		//Allow other clients to fail
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++) {
			try {
				getSidekiqClient(i).setDataFlowMode(mode);
			} catch(CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public SidekiqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException {
		return getSidekiqClient(0).getDataFlowMode();
	}

	@Override
	public boolean isGpsFixAcquired() throws CommandFailedException {
		//All GPS must be acquired
		boolean aquired = clients.isEmpty() ? false : true;
		for(SAClient c : clients) {
			aquired = aquired && ((SidekiqClient)c).isGpsFixAcquired();
		}
		return aquired;
	}

	@Override
	public int getTemp() throws CommandFailedException {
		//Return the max
		int temp = getSidekiqClient(0).getTemp();
		for(int i = 1; i < clients.size(); i++) {
			temp = Math.max(temp, getSidekiqClient(i).getTemp());
		}
		return temp;
	}
	
	@Override
	public boolean isDecimationAvailable() {
		// Declares no exception and trusts client 0 to speak for all clients.
		return getSidekiqClient(0).isDecimationAvailable();
	}

}
