/*
 * Command interface whose single call returns a sink's input and may fail.
 */
package com.telvovan.srfs.client.source.signal;

import com.telvovan.io.CommandFailedException;

public interface SignalSinkCommand {

	public String getInput() throws CommandFailedException;
	
}
