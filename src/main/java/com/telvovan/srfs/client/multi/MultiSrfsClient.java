package com.telvovan.srfs.client.multi;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.ConnectionFailedException;
import com.telvovan.sa.client.SAClient;
import com.telvovan.sa.client.multi.MultiSAClient;
import com.telvovan.srfs.client.SimpleSrfsClient;
import com.telvovan.srfs.client.SrfsClient;
import com.telvovan.srfs.client.SrfsVersionInformation;
import com.telvovan.srfs.client.source.signal.BasicRxConfig;

import java.beans.PropertyChangeListener;
import java.util.List;

public class MultiSrfsClient extends MultiSAClient implements SrfsClient {

	public MultiSrfsClient() {
		// empty
	}
	
	public MultiSrfsClient(SrfsClient ... scs) {
		super(scs);
	}
	
	public MultiSrfsClient(List<SrfsClient> scs) {
		// Passing a zero-length array lets toArray allocate one of the list's size.
		super(scs.toArray(new SrfsClient[0]));
	}

	public void connect() throws ConnectionFailedException {
		System.out.println("MultiSrfsClient::connect()");
		
		// Clients are connected in reverse order, starting with the
		// last one in the collection.
		for (int i = clients.size()-1; i >= 0; --i) {
			// Connecting stops at the first failure: clients with higher indices stay connected,
			// and lower ones are never tried.
			SrfsClient sc = getSrfsClient(i);
			if (sc instanceof SimpleSrfsClient) {
				try {
					System.out.println("Connecting to ["+ i + "] (out of " + clients.size() + ")...");
					((SimpleSrfsClient)sc).connect();
					System.out.println("Connected to ["+ i + "] (out of " + clients.size() + ")");
				} catch (ConnectionFailedException cfe) {
					System.out.println("Connection Attempt Failed: " + cfe);
					throw cfe;
				}
			} else {
				// Only SimpleSrfsClient instances can connect here. Any other SrfsClient ends the
				// whole connect, while close() just skips it.
				System.err.println("INVALID CLIENT TYPE???");
				throw new ConnectionFailedException("Can not connect client, invalid type");
			}
		}
	}

	public void close() {
		// Clients are closed in the order of the clients collection.
		for (int i = 0; i < clients.size(); ++i) {
			SrfsClient sc = getSrfsClient(i);
			if (sc instanceof SimpleSrfsClient) {
				((SimpleSrfsClient)sc).close();
			}
		}
	}

	@Override
	public void add(SAClient client) {
		// Rejecting other SAClient types keeps the cast in getSrfsClient from failing for clients
		// added this way.
		if (!(client instanceof SrfsClient)) {
			throw new IllegalArgumentException("Can not mix client types");
		}
		super.add(client);
	}

	@Override
	public void remove(SAClient client) {
		super.remove(client);
	}

	protected SrfsClient getSrfsClient(int i) {
		return (SrfsClient)clients.get(i);
	}
	
	// Use the first client for host address
	@Override
	public String getHostAddress() {
		// Like the other reads from client 0, this needs at least one client in the collection.
		return getSrfsClient(0).getHostAddress();
	}

	// Use the first client for port
	@Override
	public int getControlPort() {
		return getSrfsClient(0).getControlPort();
	}
	
	@Override
	public boolean isLocalDcOffsetEnabled() {
		return getSrfsClient(0).isLocalDcOffsetEnabled();
	}
	
	@Override
	public void setLocalDcOffsetEnabled(boolean enabled) {
		for (int i = 0; i < clients.size(); ++i) {
			// The getter reads only client 0, so the flag is set on every client to keep that
			// reading true for all of them.
			getSrfsClient(i).setLocalDcOffsetEnabled(enabled);
		}
	}

	// Use the first client's version information
	@Override
	public SrfsVersionInformation getSrfsVersionInformation() {
		return getSrfsClient(0).getSrfsVersionInformation();
	}

	// All clients in composition should get
	// same configuration.
	@Override
	public void setConfiguration(BasicRxConfig c) throws CommandFailedException {
		// The first client is set first; its failure is propagated,
		// failures of the others are printed and the first of them is thrown
		// once all clients have been tried.
		getSrfsClient(0).setConfiguration(c);
		// If client 0 throws, this loop is never reached and no other client receives c.
		CommandFailedException failure = null;
		for (int i = 1; i < clients.size(); ++i) {
			try {
				getSrfsClient(i).setConfiguration(c);
			} catch (CommandFailedException cfe) {
				cfe.printStackTrace();
				if (failure == null) {
					failure = cfe;
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	// Get parameters from the first in the list.
	@Override
	public BasicRxConfig getConfiguration() throws CommandFailedException {
		return getSrfsClient(0).getConfiguration();
	}

	// Add listeners to all clients.
	@Override
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		for (int i = 0; i < clients.size(); ++i) {
			getSrfsClient(i).addPropertyChangeListener(pcl);
		}
	}

	// Inverse of above
	@Override
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		for (int i = 0; i < clients.size(); ++i) {
			getSrfsClient(i).removePropertyChangeListener(pcl);
		}
	}
}
