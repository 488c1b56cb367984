package com.telvovan.srfs.client.source.gps;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.data.DataSourceType;

/**
 * The Class GpsSource.
 */
public class GpsSource extends DataSource {

    /**
     * Instantiates a new gps source.
     */
	public GpsSource() {}
	
	
	/**
	 * Instantiates a new gps source.
	 *
	 * @param dataSource the data source
	 */
	public GpsSource(DataSource dataSource) {
		super(dataSource);
	}
	
	
	/* (non-Javadoc)
	 * @see com.telvovan.srfs.client.source.data.DataSource#getType()
	 */
	@Override
	public DataSourceType getType() {
		return DataSourceType.GPS;
	}

	
	/* (non-Javadoc)
	 * @see com.telvovan.srfs.client.source.data.DataSource#getCommandClient()
	 */
	@Override
	public GpsCommandClient getCommandClient() {
		return (commandClient != null) ? (GpsCommandClient)commandClient : null;
	}
	
}
