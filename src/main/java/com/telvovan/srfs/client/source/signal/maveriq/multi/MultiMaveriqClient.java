package com.telvovan.srfs.client.source.signal.maveriq.multi;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.SAClient;
import com.telvovan.srfs.client.SrfsClient;
import com.telvovan.srfs.client.multi.MultiSrfsClient;
import com.telvovan.srfs.client.source.signal.maveriq.MaveriqClient;
import com.telvovan.srfs.client.source.signal.maveriq.MaveriqRxCommandClient;
import com.telvovan.srfs.client.source.signal.maveriq.MaveriqRxConfig;

import java.util.List;

/**
 * Presents several MaveriqClient radios as one. Getters read only the client at index 0. Setters
 * write to index 0 first, then to the rest. add accepts only MaveriqClient instances.
 */
public class MultiMaveriqClient extends MultiSrfsClient implements MaveriqClient {

	public MultiMaveriqClient() {
		super();
	}
	
	public MultiMaveriqClient(SrfsClient ...clients) {
		super(clients);
	}
	
	/**
	 * The list is copied into an array and handed to the varargs constructor of MultiSrfsClient.
	 */
	public MultiMaveriqClient(List<MultiSrfsClient> clients) {
		super(clients.toArray(new MultiSrfsClient[0]));
	}
	
	@Override
	public void add(SAClient client) {
		
		// This check keeps the casts in getMaveriqClient and isGpsFixAcquired valid for clients
		// added through add.
		if (!(client instanceof MaveriqClient)) {
			throw new IllegalArgumentException("Can not mix client types");
		}
	
		super.add(client);
	}
	
	@Override
	public void remove(SAClient client) {
		super.remove(client);
	}

	/**
	 * The cast is unchecked. With no clients, get(0) throws, so every method that starts at index
	 * 0 fails on an empty set.
	 */
	protected MaveriqClient getMaveriqClient(int i) {
		return (MaveriqClient)clients.get(i);
	}
	
	@Override
	public void setConfiguration(MaveriqRxConfig config) throws CommandFailedException {
		
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setConfiguration(config);
		
		// Starts at 1 because index 0 was already written above. Failures here are printed and
		// the first is thrown once every radio has been tried.
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setConfiguration(config);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}
	
	@Override
	public MaveriqRxConfig getConfiguration() throws CommandFailedException {
		// Reports only the first radio's configuration, on the assumption that the others match.
		return getMaveriqClient(0).getConfiguration();
	}

	@Override
	public boolean isAutomaticGainControlEnabled() throws CommandFailedException {
		return getMaveriqClient(0).isAutomaticGainControlEnabled();
	}

	@Override
	public void setAutomaticGainControlEnabled(boolean enable) throws CommandFailedException {
		
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setAutomaticGainControlEnabled(enable);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setAutomaticGainControlEnabled(enable);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	// The gain is not read back from the radios
	@Override
	public int getGain() throws CommandFailedException {
		// Always 0, whatever was passed to setRxGain.
		return 0;
	}

	@Override
	public void setRxGain(int gain) throws CommandFailedException {
		
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setRxGain(gain);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setRxGain(gain);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public boolean isLna1Enabled() throws CommandFailedException {
		return getMaveriqClient(0).isLna1Enabled();
	}

	@Override
	public void setLna1Enabled(boolean enable) throws CommandFailedException {
		
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setLna1Enabled(enable);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setLna1Enabled(enable);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public boolean isLna2Enabled() throws CommandFailedException {
		return getMaveriqClient(0).isLna2Enabled();
	}

	@Override
	public void setLna2Enabled(boolean enable) throws CommandFailedException {
		
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setLna2Enabled(enable);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setLna2Enabled(enable);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public double getStepAttenuation() throws CommandFailedException {
		return getMaveriqClient(0).getStepAttenuation();
	}

	@Override
	public void setStepAttenuation(double stepAtten) throws CommandFailedException {
		
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setStepAttenuation(stepAtten);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setStepAttenuation(stepAtten);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public MaveriqRxCommandClient.PreselectFilter getPreselectFilter() throws CommandFailedException {
		return getMaveriqClient(0).getPreselectFilter();
	}

	@Override
	public void setPreselectFilter(MaveriqRxCommandClient.PreselectFilter filter) throws CommandFailedException {
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setPreselectFilter(filter);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setPreselectFilter(filter);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public int getWarpVoltage() throws CommandFailedException {
		return getMaveriqClient(0).getWarpVoltage();
	}

	@Override
	public void setWarpVoltage(int warpVoltage) throws CommandFailedException {
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setWarpVoltage(warpVoltage);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setWarpVoltage(warpVoltage);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public int getDecimation() throws CommandFailedException {
		return getMaveriqClient(0).getDecimation();
	}

	@Override
	public void setDecimation(int decimation) throws CommandFailedException {
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setDecimation(decimation);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setDecimation(decimation);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
	}

	@Override
	public void setDataFlowMode(MaveriqRxCommandClient.DataFlowMode mode) throws CommandFailedException {
		/*
		 * We set the configuration on the first radio so its failure reaches the caller.
		 * We assume the rest of the radios will be the same
		 */
		getMaveriqClient(0).setDataFlowMode(mode);
		
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); i++) {
			try {
				getMaveriqClient(i).setDataFlowMode(mode);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) failure = cfe;
			}
		}
		if (failure != null) throw failure;
		
	}

	@Override
	public MaveriqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException {
		return getMaveriqClient(0).getDataFlowMode();
	}

	@Override
	public boolean isGpsFixAcquired() throws CommandFailedException {
		
		// An empty client list reports no fix. Otherwise the result is true only if every client
		// reports a fix.
		boolean aquired = clients.size() != 0 ? true : false;
		
		for (SAClient c : clients) {
			// The && short-circuits, so once one client reports no fix, the remaining clients are
			// not queried. For example, with fixes true, false, true the result is false and the
			// third client is never asked. An exception from any client queried propagates to the
			// caller.
			if (aquired && ((MaveriqClient)c).isGpsFixAcquired()) {
				aquired = true;
			} else {
				aquired = false;
			}
		}
		
		return aquired;
	}

	@Override
	public int getTemp() throws CommandFailedException {
		// Returns the highest temperature across radios. For example, 41, 47 and 44 give 47.
		// Unlike the setters, a failure on any radio propagates.
		int temp = getMaveriqClient(0).getTemp();
		for (int i = 1; i < clients.size(); i++) { 
			temp = Math.max(temp, getMaveriqClient(i).getTemp());
		}
		return temp;
	}

	@Override
	public boolean isDecimationAvailable() {
		// Declares no CommandFailedException and answers for the first radio only.
		return getMaveriqClient(0).isDecimationAvailable();
	}

	@Override
	public boolean isLocalDcOffsetEnabled(String channel) {
		// None of the per-channel members are handled on a multi-radio set. Each one throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setLocalDcOffsetEnabled(boolean enabled, String channel) {
		throw new UnsupportedOperationException("Not supported yet.");
	}  

	@Override
	public MaveriqRxCommandClient.PreselectFilter getPreselectFilter(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setPreselectFilter(MaveriqRxCommandClient.PreselectFilter filter, String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isLna1Enabled(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setLna1Enabled(boolean enable, String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isLna2Enabled(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setLna2Enabled(boolean enable, String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isAutomaticGainControlEnabled(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setAutomaticGainControlEnabled(boolean enable, String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getGain(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setRxGain(int gain, String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double getStepAttenuation(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setStepAttenuation(double stepAtten, String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String[] getAvailableChannels() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

    @Override
    public long getBandwidth(String channel) throws CommandFailedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBandwidth(long bandwidth, String channel) throws CommandFailedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
