/*
 * A USRP-named command client that adds no behaviour and passes both arguments unchanged to
 * SignalCommandClient.
 */
package com.telvovan.srfs.client.source.signal.usrp;

import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.source.signal.SignalCommandClient;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class UsrpCommandClient extends SignalCommandClient {
	
	public UsrpCommandClient(SRFSCommandClient commandClient, SignalSource signalSource) {
		super(commandClient, signalSource);
	}
	
}
