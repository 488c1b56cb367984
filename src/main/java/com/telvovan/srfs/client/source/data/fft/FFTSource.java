package com.telvovan.srfs.client.source.data.fft;

import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.data.DataSourceType;
import com.telvovan.srfs.client.source.signal.SignalSink;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class FFTSource extends DataSource implements SignalSink {

	// Property names.
	public static final String FFT_SIZE_PROPERTY = "fftSizeProperty";
	
	protected SignalSource signalSource = null;
	
	/**
	 *	Parse the given response into a FFT object.
	 *	
	 *	@param	input	Input response to parse.	
	 */
	public static DataSource parse(String input) {
		return parse_2(input);
	}	
	
	/**
	 *	Constructor.
	 *	
	 */
	public FFTSource() {
		
	}

	/**
	 *	Constructor
	 *	
	 *	@param	dataSource
	 */	
	public FFTSource(DataSource dataSource) {
		super(dataSource);
	}

	/**
	 *	Get the type of this DataSource
	 */	
	public DataSourceType getType() {
		return DataSourceType.FFT;
	}	

	/**
	 *	Return the FFT object command client.
	 *	
	 */		
	public FFTCommandClient getCommandClient() {
		FFTCommandClient fftCommandClient = null;
		
		if (commandClient != null) {
			fftCommandClient = (FFTCommandClient) commandClient;
		}
		return fftCommandClient;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public void setSignalSource(SignalSource signalSource) {
		this.signalSource = signalSource;		
	}

	public SignalSource getSignalSource() {
		return signalSource;
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 *	Parse the given response into a FFT object.
	 *	
	 *	@param	input	Input response to parse.	
	 */
	public static FFTSource parse_2(String input) {
		FFTSource fft = null;
		DataSource source = DataSource.parse(input);
		
		if (source != null) {
			if (source.getName().toUpperCase().contains("FFT")) {
				fft = new FFTSource(source);
			}
		}
		
		return fft;
	}
}
