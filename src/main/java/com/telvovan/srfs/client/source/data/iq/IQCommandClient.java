/*
 * Sends configuration commands for an IQ data source through the inherited send, setConfigValue
 * and getConfigValue, and keeps the paired IQSource's input in step. Commands start with
 * getBaseSetConfigString() followed by key and value pairs. setSource updates the local IQSource
 * only after send returns, so a failed send leaves it unchanged. The no-argument
 * configureWithDefaults reads the IQSource's signal source, which must already be set; the
 * one-argument overload sets it first.
 */
package com.telvovan.srfs.client.source.data.iq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.source.data.DataCommandClient;
import com.telvovan.srfs.client.source.signal.SignalSinkCommand;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class IQCommandClient extends DataCommandClient implements SignalSinkCommand {
	
	protected IQSource iqSource = null;
	
	/**
	 *	Constructor.
	 *	
	 *	@param	commandClient
	 *	@param	iqSource
	 */	
	public IQCommandClient(SRFSCommandClient commandClient, IQSource iqSource) {
		super(commandClient, iqSource);
		
		this.iqSource = iqSource;
	}

	/**
	 * 	Set the IQ blockskip value.
	 * 
	 * 	@param	blockSkip	Blockskip value.
	 */	
	public void setBlockSkip(int blockSkip) throws CommandFailedException {
		setConfigValue("block_skip", Integer.toString(blockSkip));
	}
	
	
	public void refreshConfiguration() {
		super.refreshConfiguration();
	}

	public void configureWithDefaults(SignalSource input) throws CommandFailedException {
		setSource(input);		
		configureWithDefaults();
	}		
	
	public void configureWithDefaults() throws CommandFailedException {
		// Sets input, block settings and block_skip 10000 before status is sent; a failure here
		// propagates.
		String cmd = String.format("%s input %s block_send 1024 duty_cycle block block_timestamp 0 block_skip 10000", 
				getBaseSetConfigString(), 
				iqSource.getSignalSource().getFullName());
		System.out.println("Setting up defaults for IQ source: "+cmd);
		send(cmd);
		// A 200 ms pause comes between commands; an interruption only shortens it.
		try {
			Thread.sleep(200);
		} catch (Exception e ) {}
		
		// The status command is sent twice, and failures are only logged so the remaining defaults
		// still get applied.
		try {
			cmd = String.format("%s input %s status enabled", 
					getBaseSetConfigString(), 
					iqSource.getSignalSource().getFullName() );
			send(cmd);
		} catch( Exception e ) {
			// Ignore
			System.err.println("problem with default: "+e);
		}
		try {
			Thread.sleep(200);
		} catch (Exception e ) {}
		try {
			cmd = String.format("%s input %s status enabled", 
					getBaseSetConfigString(), 
					iqSource.getSignalSource().getFullName() );
			send(cmd);
		} catch( Exception e ) {
			// Ignore
			System.err.println("problem with default: "+e);
		}		
		// Replaces the earlier 10000 with 512*18 = 9216; a failure here propagates.
		setConfigValue("block_skip", Integer.toString(512*18));
	}	

	public void setSource(SignalSource input) throws CommandFailedException {
        String cmd = String.format("%s input %s", 
        	getBaseSetConfigString(), 
        	input.getFullName());
        send(cmd);
        
		iqSource.setSignalSource(input);
	}
	
	public void setSource(String channel, SignalSource input) throws CommandFailedException {
        // The input is written as name:channel, for example source rx1 and channel A give rx1:A.
        String cmd = String.format("%s input %s:%s", 
        	getBaseSetConfigString(), 
        	input.getFullName(),
        	channel);
        send(cmd);
        
		iqSource.setSignalSource(channel, input);
	}	
	
	public void setStatusEnabled(boolean enabled) throws CommandFailedException {
		String cmd = String.format("%s status %s", getBaseSetConfigString(), enabled ? "enabled" : "disabled");
		send(cmd);
	}
	
	public void setStatusEnabled(String channel, boolean enabled) throws CommandFailedException{
		// Targets the per-channel status key, for example A:status enabled.
		String cmd = String.format("%s %s:status %s", getBaseSetConfigString(), channel, enabled ? "enabled" : "disabled");
		send(cmd);
	}	
	
	public String getInput() throws CommandFailedException {
		return getConfigValue("input");			
	}
}
