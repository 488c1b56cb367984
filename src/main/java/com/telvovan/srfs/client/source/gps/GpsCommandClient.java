package com.telvovan.srfs.client.source.gps;

import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.source.data.DataCommandClient;

/**
 * The Class GpsCommandClient.
 */
public class GpsCommandClient extends DataCommandClient {
	
	/** GpsSource associated with this client */
	protected GpsSource gpsSource = null;
    
	/**
	 * Instantiates a new gps command client.
	 *
	 * @param commandClient the command client
	 * @param gpsSource the gps source
	 */
	public GpsCommandClient(SRFSCommandClient commandClient, GpsSource gpsSource) {
		super(commandClient, gpsSource);
		this.gpsSource = gpsSource;
	}
	
}
