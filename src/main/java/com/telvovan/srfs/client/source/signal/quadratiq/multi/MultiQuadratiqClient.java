/*
 * Spreads Quadratiq receiver commands across a group of member clients that the inherited
 * MultiSrfsClient keeps in its clients list, and presents the group as a single QuadratiqClient.
 * Each setter writes to slot 0 first and then to every later slot. Getters for configuration,
 * decimation, data flow mode and decimation availability read slot 0 only. The GPS fix result is
 * true only when all members report a fix, and the temperature is the highest value any member
 * reports. The add override keeps members added later to QuadratiqClient types, because every slot
 * is cast to that type when it is read.
 */
package com.telvovan.srfs.client.source.signal.quadratiq.multi;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.SAClient;
import com.telvovan.srfs.client.SrfsClient;
import com.telvovan.srfs.client.multi.MultiSrfsClient;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqClient;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqNetworkConfig;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqRxConfig;

import java.util.List;

/**
 * Slot 0 is the reference member: each getter that reads one client reads it, and each setter
 * writes it first. Any of those methods therefore needs at least one client in the list before it
 * is called.
 */
public class MultiQuadratiqClient extends MultiSrfsClient implements QuadratiqClient
{
	/**
	 * Starts with whatever client list the superclass sets up; members added afterwards go through
	 * add and its type check.
	 */
	public MultiQuadratiqClient() {
		super();
	}

	/**
	 * The clients are passed straight to the superclass, and no QuadratiqClient check is made
	 * here. getQuadratiqClient casts every slot it reads, so a member of another type raises
	 * ClassCastException when that slot is reached.
	 */
	public MultiQuadratiqClient(SrfsClient... clients) {
		super(clients);
	}

	/**
	 * The parameter type admits only MultiSrfsClient elements. The MultiSrfsClient[] array can be
	 * passed as SrfsClient[] because Java arrays are covariant. A null list throws
	 * NullPointerException at toArray.
	 */
	public MultiQuadratiqClient(List<MultiSrfsClient> clients) {
		//convert to an array for the varargs constructor
		super((SrfsClient[])clients.toArray(new MultiSrfsClient[0]));
	}

	/**
	 * Adds a client to the client list, the client must be of a QuadratiqClient type
	 */
	@Override
	public void add(SAClient client)
	{
		// instanceof is false for null, so add(null) throws IllegalArgumentException here and
		// nothing is stored.
		if(!(client instanceof QuadratiqClient))
		{
			throw new IllegalArgumentException("Can not mix client types");
		}
		// The superclass is reached only after the check passes, so a client added this way can
		// later be cast by getQuadratiqClient without error.
		super.add(client);
	}

	/**
	 * Removes the passed client
	 */
	@Override
	public void remove(SAClient client)
	{
		// Removal needs no type check because it cannot put a new type into the list.
		super.remove(client);
	}

	/**
	 * Shortcut method for getting the client in the given slot.
	 */
	protected QuadratiqClient getQuadratiqClient(int i)
	{
		// The index is not range-checked here. Callers pass 0 only when a member exists, and their
		// loops stay below clients.size().
		return (QuadratiqClient)clients.get(i);
	}

	@Override
	public void setConfiguration(QuadratiqRxConfig config) throws CommandFailedException {
		// Slot 0 is written outside any try. If it fails, its exception leaves the method at once
		// and no other client is changed. Example with three clients: if slot 0 fails, all three
		// keep the old configuration.
		getQuadratiqClient(0).setConfiguration(config);
		// Slot 0 has already accepted the configuration when this loop runs. A failure on any
		// later client does not stop the loop; the first such failure is thrown once the loop ends,
		// and the failing clients keep their old configuration.
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++)
		{
			try {
				getQuadratiqClient(i).setConfiguration(config);
			} catch (CommandFailedException cfe) {
				// Only the exception from the lowest-numbered failing client is kept; exceptions
				// from later clients are dropped. Example: if slots 1 and 2 both fail, slot 1's
				// exception is thrown, and only slot 0 holds the new configuration.
				if(failure == null)
					failure = cfe;
			}
		}
		if(failure != null)
			throw failure;
	}

	@Override
	public QuadratiqRxConfig getConfiguration() throws CommandFailedException {
		// Only slot 0 is read, on the assumption that the setters keep all clients alike. A client
		// whose setter failed may differ.
		return getQuadratiqClient(0).getConfiguration();
	}

	@Override
	public int getDecimation() throws CommandFailedException {
		// Reads slot 0 alone, as getConfiguration does. A member whose setDecimation failed can
		// hold a different value, and this method does not show it.
		return getQuadratiqClient(0).getDecimation();
	}

	@Override
	public void setDecimation(int decimation) throws CommandFailedException {
		// A failure on slot 0 is thrown directly, before the loop, and every client keeps its
		// previous decimation.
		getQuadratiqClient(0).setDecimation(decimation);
		// Same rule as setConfiguration: the first failure on a later client is thrown once the
		// loop ends, and later clients that fail keep their previous decimation.
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++)
		{
			try {
				getQuadratiqClient(i).setDecimation(decimation);
			} catch (CommandFailedException cfe) {
				// As in setConfiguration, the caller gets one exception and cannot tell from it
				// how many members failed.
				if(failure == null)
					failure = cfe;
			}
		}
		if(failure != null)
			throw failure;

	}

	@Override
	public void setDataFlowMode(QuadratiqRxCommandClient.DataFlowMode mode) throws CommandFailedException {
		// A failure on slot 0 is thrown before any other client is asked, so every client keeps
		// its previous mode.
		getQuadratiqClient(0).setDataFlowMode(mode);
		// Same rule as setConfiguration: the first failure on a later client is thrown once the
		// loop ends, and later clients that fail keep their previous mode.
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++)
		{
			try {
				getQuadratiqClient(i).setDataFlowMode(mode);
			} catch (CommandFailedException cfe) {
				// Later exceptions are discarded once the first one is held, so the thrown
				// exception names only one failing member.
				if(failure == null)
					failure = cfe;
			}
		}
		if(failure != null)
			throw failure;

	}

	@Override
	public QuadratiqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException {
		// Reports slot 0's mode only. A member whose setDataFlowMode call failed can be in a
		// different mode.
		return getQuadratiqClient(0).getDataFlowMode();
	}

	@Override
	public boolean isGpsFixAcquired() throws CommandFailedException {
		// With no clients the result starts false and stays false, so an empty group never reports
		// a fix.
		boolean aquired = clients.size() != 0;

		for(SAClient c : clients)
		{
			// The loop stops at the first member without a fix, and members after it are not
			// queried. Example with three clients: if the second reports false, the third is never
			// asked and the result is false.
			if (!aquired)
				break;
			// An exception from any member's query leaves the method at once, so no partial result
			// is returned.
			aquired = aquired && (((QuadratiqClient)c).isGpsFixAcquired());
		}

		return aquired;
	}

	@Override
	public int getTemp() throws CommandFailedException {
		// Seeding with slot 0 avoids an artificial starting value, but it needs at least one
		// member. Example: readings of 41, 55 and 38 give 41, then 55, then 55 stays, so 55 is
		// returned.
		int temp = getQuadratiqClient(0).getTemp();
		for(int i = 1; i < clients.size(); i++)
		{
			// If any member's getTemp throws, the loop ends and that exception reaches the caller,
			// with no maximum returned.
			temp = Math.max(temp, getQuadratiqClient(i).getTemp());
		}

		return temp;
	}

	@Override
	public boolean isDecimationAvailable() {
		// The answer comes from slot 0 alone and is taken to hold for the whole group. As with the
		// other slot-0 readers, at least one member must be present.
		return getQuadratiqClient(0).isDecimationAvailable();
	}

	@Override
	public boolean isLocalDcOffsetEnabled(String channel) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setLocalDcOffsetEnabled(boolean enabled, String channel) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public QuadratiqRxCommandClient.PreselectFilter getPreselectFilter(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setPreselectFilter(QuadratiqRxCommandClient.PreselectFilter filter, String channel) throws CommandFailedException {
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
	public void setChipANetworkConfiguration(QuadratiqNetworkConfig chipANetworkConfiguration) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public QuadratiqNetworkConfig getChipANetworkConfiguration() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setChipBNetworkConfiguration(QuadratiqNetworkConfig chipBNetworkConfiguration) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public QuadratiqNetworkConfig getChipBNetworkConfiguration() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortASourceMacAddress(String macAddress) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortASourceIpAddress(String ipAddress) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortASourcePort(int port) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortADestinationMacAddress(String macAddress) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortADestinationIpAddress(String ipAddress) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortADestinationPort(int port) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortBSourceMacAddress(String macAddress) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortBSourceIpAddress(String ipAddress) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortBSourcePort(int port) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortBDestinationMacAddress(String macAddress) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortBDestinationIpAddress(String ipAddress) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set10GbePortBDestinationPort(int port) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean getUseJumboFrames() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setUseJumboFrames(boolean isJumbo) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getWarpVoltage() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setWarpVoltage(int warpVoltage) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public long getBandwidth(String channel) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setBandwidth(long bandwidth, String channel) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public long getCurrentTimestamp() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isReferencePllLocked() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean is1PpsLocked() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isExternal10MhzReferencePresent() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isIfOutputEnabled() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getIfInputChannel() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public long getIfOutputFrequency() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setIfOutputEnabled(boolean enable) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setIfInputChannel(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setIfOutputFrequency(long frequency) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isDcOffsetCorrectionEnabled(String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setDcOffsetCorrectionEnabled(boolean enabled, String channel) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public QuadratiqRxCommandClient.ReferencePllSource getReferencePllSource() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setReferencePllSource(QuadratiqRxCommandClient.ReferencePllSource refPllSource) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public QuadratiqRxCommandClient.PpsSource get1PpsSource() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void set1PpsSource(QuadratiqRxCommandClient.PpsSource ppsSource) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getVitaStreamIdBase() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setVitaStreamIdBase(int vitaStreamIdBase) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public QuadratiqRxCommandClient.LedMode getLedMode() throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setLedMode(QuadratiqRxCommandClient.LedMode mode) throws CommandFailedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

    @Override
    public String[] getAvailableChannels() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
