/*
 * A USRP-named SignalSource that adds nothing and hands its DataSource to the parent.
 */
package com.telvovan.srfs.client.source.signal.usrp;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class UsrpSource extends SignalSource {

	public UsrpSource(DataSource dataSource) {
		super(dataSource);
	}
	
}
