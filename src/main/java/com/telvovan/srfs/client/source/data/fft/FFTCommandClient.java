package com.telvovan.srfs.client.source.data.fft;

import com.telvovan.io.CommandFailedException;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.source.data.DataCommandClient;
import com.telvovan.srfs.client.source.signal.SignalSinkCommand;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class FFTCommandClient extends DataCommandClient implements SignalSinkCommand {
	
	protected FFTSource fftSource = null;
		
	/**
	 *	Constructor.
	 *	
	 *	@param	commandClient
	 *	@param	fftSource
	 */	
	public FFTCommandClient(SRFSCommandClient commandClient, FFTSource fftSource) {
		super(commandClient, fftSource);
		
		this.fftSource = fftSource;		
	}

	/**
	 *	Refresh this source's configuration.
	 *	
	 */		
	public void refreshConfiguration() {
		super.refreshConfiguration();
	}	

	/**
	 *	Configure the FFT Source with defaults from the given SignalSource.
	 *	
	 *	@param	input	Input source.
	 */			
	public void configureWithDefaults(SignalSource input) throws CommandFailedException {
		setSource(input);		
		configureWithDefaults();
	}	
	
	/**
	 *	Configure the FFT Source with defaults.
	 *	
	 */				
	public void configureWithDefaults() throws CommandFailedException {
		String cmd = 	String.format("%s window rectangular input %s alpha 1.0 status enabled rate 30.0", 
				getBaseSetConfigString(), 
				fftSource.getSignalSource().getFullName());
		send(cmd);
	}	

	/**
	 *	Set the signal input for this FFT.
	 *	
	 *	@param	input	Input source.
	 */		
	public void setSource(SignalSource input) throws CommandFailedException {
        String cmd = String.format("%s input %s", 
        	getBaseSetConfigString(), 
        	input.getFullName());
        send(cmd);
        
		fftSource.setSignalSource(input);
	}
	
	/**
	 *	Enable or disable the complete FFT computation path of this FFT.
	 *	
	 *	@param	enabled	Source status.
	 */			
	public void setStatusEnabled(boolean enabled) throws CommandFailedException {
		String cmd = String.format("%s status %s", getBaseSetConfigString(), enabled ? "enabled" : "disabled");
		send(cmd);
	}
	
	/**
	 *	Set the FFT size.
	 *	
	 *	@param	fftSize	FFT size.
	 */	
	public void setFFTSize(int fftSize) throws CommandFailedException {
		int log2FFTSize = (int) (Math.log((double) fftSize) / Math.log((double) 2));

		String cmd = String.format("%s log2_fft_length %s input %s status enabled", 
			getBaseSetConfigString(), 
			Integer.toString(log2FFTSize), 
			fftSource.getSignalSource().getFullName());
		fftSource.firePropertyChange(FFTSource.FFT_SIZE_PROPERTY, -1, fftSize);		
		send(cmd);
	}
	
	/**
	 *	Get the FFT size.
	 *	
	 */	
	public int getFFTSize() throws CommandFailedException {
		int log2FFTSize = Integer.parseInt(getConfigValue("log2_fft_length"));		
		return 1 << log2FFTSize;
	}	

	/**
	 *	Get the input config value.
	 *	
	 */		
	public String getInput() throws CommandFailedException {
		return getConfigValue("input");			
	}
}
