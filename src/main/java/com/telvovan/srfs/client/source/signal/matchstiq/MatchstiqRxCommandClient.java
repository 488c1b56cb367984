package com.telvovan.srfs.client.source.signal.matchstiq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.BoundsL;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.SrfsCommandReply;
import com.telvovan.srfs.client.source.signal.SignalCommandClient;

/**
 * Client class providing Matchstiq-specific services.
 * 
 *
 */
public class MatchstiqRxCommandClient extends SignalCommandClient {
	//	Maximum and minimum device parameter values
	public static final BoundsL MATCHSTIQ_CENTER_FREQUENCY_BOUNDS = new BoundsL(300000000L, 3740000000L, 1L);
	
	//original sample rate bounds (prior to 0.2)
	public static final BoundsL MATCHSTIQ_SAMPLE_RATE_BOUNDS_V0 = new BoundsL(2000000L, 40000000L, 1L);
	
	//sample rate bounds as of version 0.2
	public static final BoundsL MATCHSTIQ_SAMPLE_RATE_BOUNDS = new BoundsL(80000L, 40000000L, 1L);
	
	/**
	 * With a resolution of 0.5, the range 0.0 to 31.5 covers 64 steps.
	 */
	public static final double SRFS_SOURCE_MATCHSTIQ_STEP_ATTEN_RESOLUTION = 0.5;
	public static final double SRFS_SOURCE_MATCHSTIQ_STEP_ATTEN_MAX = 31.5;
	public static final double SRFS_SOURCE_MATCHSTIQ_STEP_ATTEN_MIN = 0.0;
	
	/**
	 * A resolution of 6 between -6 and 6 leaves the three settings -6, 0 and 6.
	 */
	public static final int SRFS_SOURCE_MATCHSTIQ_SECOND_LNA_GAIN_RESOLUTION = 6;
	public static final int SRFS_SOURCE_MATCHSTIQ_SECOND_LNA_GAIN_MAX = 6;
	public static final int SRFS_SOURCE_MATCHSTIQ_SECOND_LNA_GAIN_MIN = -6;
	
	public static final int SRFS_SOURCE_MATCHSTIQ_RXVGA1_GAIN_RESOLUTION = 1;
	public static final int SRFS_SOURCE_MATCHSTIQ_RXVGA1_GAIN_MAX = 120;
	public static final int SRFS_SOURCE_MATCHSTIQ_RXVGA1_GAIN_MIN = 2;

	/**
	 * A resolution of 3 from 0 to 30 gives 11 settings.
	 */
	public static final int SRFS_SOURCE_MATCHSTIQ_RXVGA2_GAIN_RESOLUTION = 3;
	public static final int SRFS_SOURCE_MATCHSTIQ_RXVGA2_GAIN_MAX = 30;
	public static final int SRFS_SOURCE_MATCHSTIQ_RXVGA2_GAIN_MIN = 0;

	public static final int SRFS_SOURCE_MATCHSTIQ_RX_LPF_RESOLUTION = 1;
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_LPF_MAX = 14000000;
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_LPF_MIN = 750000;

	public static final int SRFS_SOURCE_MATCHSTIQ_RX_WARP_VOLTAGE_RESOLUTION = 1;
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_WARP_VOLTAGE_MAX = 3413;
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_WARP_VOLTAGE_MIN = 683;
	
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_DECIMATION_RESOLUTION = 1;
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_DECIMATION_MAX = 128;
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_DECIMATION_MIN = 1;

	/**
	 * Only the paths 2 and 3 lie in this range.
	 */
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_PATH_RESOLUTION = 1;
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_PATH_MAX = 3;
	public static final int SRFS_SOURCE_MATCHSTIQ_RX_PATH_MIN = 2;

	//	Matchstiq-specific configration variable labels

	public static final String STEP_ATTEN_VAR = "step_atten";

	/**
	 * These labels are the names the device uses for its settings, and they are also the property
	 * names for change events. MatchstiqRxSource repeats the same strings, so both must change
	 * together.
	 */
	public static final String FRONT_LNA_VAR = "front_lna";
	public static final String SECOND_LNA_GAIN_VAR = "second_lna_gain";

	public static final String RXVGA1_GAIN_VAR = "rxvga1_gain";
	public static final String RXVGA2_GAIN_VAR = "rxvga2_gain";

	public static final String LOWPASS_FILTER_VAR = "rx_lpf";
	public static final String PRESELECT_FILTER_VAR = "preselect";

	public static final String WARP_VOLTAGE_VAR = "warp_voltage";

	public static final String DECIMATION_VAR = "decimation";
	
	public static final String RX_PATH_VAR ="rx_input";
	
	public static final String GPS_FIX_VAR = "gps_fix";
	
	public static final String TEMP_VAR = "temp";
	
	public static final String DATAFLOW_MODE_VAR = "data_flow_mode";
	
	/**
	 * Creates a new MatchstiqRxCommandClient instance using the specified {@link SRFSCommandClient} and
	 * {@link MatchstiqRxSource}.
	 * 
	 * @param commandClient - The underlying command client implementation.
	 * @param signalSource - The signal source instance to use for firing property change events.
	 */
	public MatchstiqRxCommandClient(SRFSCommandClient commandClient, MatchstiqRxSource signalSource) {
		super(commandClient, signalSource);
	}

	@Override
	public MatchstiqRxSource getSource() {
		// The constructor only accepts a MatchstiqRxSource and passes it to the superclass, so
		// this cast matches what was supplied.
		return (MatchstiqRxSource) super.getSource();
	}

	@Override
	@Deprecated
	public void configureWithDefaults() throws CommandFailedException {
		//	Enable the source so it's ready for immediate use
		setConfigValue("status", "enabled");
	}

	@Override
	public BoundsL getCenterFrequencyBounds() {
		return MATCHSTIQ_CENTER_FREQUENCY_BOUNDS;
	}

	@Override
	public BoundsL getSampleRateBounds() {
		// The lower sample rate limit depends on the ICD version: 80 kHz from 0.2 on, 2 MHz before
		// that. The upper limit is 40 MHz in both cases.
		return commandClient.getSrfsVersionInformation().getIcdVersion() >= 0.2 ? MATCHSTIQ_SAMPLE_RATE_BOUNDS : MATCHSTIQ_SAMPLE_RATE_BOUNDS_V0;
	}

	/**
	 * Gets a value indicating whether the low noise amplifier at the front end of the Matchstiq3 is enabled.
	 * <br>
	 * Note that this feature is only supported for Matchstiq3 and later.
	 * 
	 * @return boolean value indicating whether the low noise amplifier at the front end of the Matchstiq3 is enabled.
	 * @throws CommandFailedException 
	 */
	public boolean isFrontLnaEnabled() throws CommandFailedException {
		// The comparison ignores case. Any reply other than "enabled", e.g. "disabled", gives
		// false.
		return getConfigValue(FRONT_LNA_VAR).equalsIgnoreCase("enabled");
	}

	/**
	 * Sets a value indicating whether the low noise amplifier at the front end of the Matchstiq3 is enabled.
	 * <br>
	 * Note that this feature is only supported for Matchstiq3 and later.
	 * 
	 * @param frontLnaEnabled - If true, the low noise amplifier at the front end of the Matchstiq3 is enabled. Otherwise, bypassed.
	 * @throws CommandFailedException 
	 */
	public void setFrontLnaEnabled(boolean frontLnaEnabled) throws CommandFailedException {
		setConfigValue(FRONT_LNA_VAR, (frontLnaEnabled ? "enabled" : "disabled"));

		//	Notify all listeners of the change
		getSource().firePropertyChange(FRONT_LNA_VAR, !frontLnaEnabled, frontLnaEnabled);
	}

	/**
	 * Gets the step attenuation currently in use.
	 * 
	 * @return the step attenuation currently in use.
	 * @throws CommandFailedException 
	 */
	public double getStepAttenuation() throws CommandFailedException {
		return Double.parseDouble(getConfigValue(STEP_ATTEN_VAR));
	}

	/**
	 * Sets the step attenuation to use in the next acquisition.
	 * 
	 * @param stepAtten - step attenuation to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setStepAttenuation(double stepAtten) throws CommandFailedException {
		setConfigValue(STEP_ATTEN_VAR, stepAtten);

		//	Notify all listeners of the change
		getSource().firePropertyChange(STEP_ATTEN_VAR, -1.0, stepAtten);
	}

	/**
	 * Gets the second LNA gain currently in use.
	 * 
	 * @return the second LNA gain currently in use.
	 * @throws CommandFailedException 
	 */
	public int getSecondLnaGain() throws CommandFailedException {
		// The value is parsed as a double and then cast, so a reply of "6.0" is accepted and any
		// fraction is truncated toward zero, e.g. "-6.5" gives -6. The other integer getters in
		// this class follow the same rule.
		return (int)Double.parseDouble(getConfigValue(SECOND_LNA_GAIN_VAR));
	}

	/**
	 * Sets the second LNA gain to use in the next acquisition.
	 * 
	 * @param secondLnaGain - second LNA gain to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setSecondLnaGain(int secondLnaGain) throws CommandFailedException {
		setConfigValue(SECOND_LNA_GAIN_VAR, secondLnaGain);

		//	Notify all listeners of the change
		getSource().firePropertyChange(SECOND_LNA_GAIN_VAR, -1, secondLnaGain);
	}

	/**
	 * Gets the VGA1 gain currently in use.
	 * 
	 * @return the VGA1 gain currently in use.
	 * @throws CommandFailedException 
	 */
	public int getRxVga1Gain() throws CommandFailedException {
		return (int)Double.parseDouble(getConfigValue(RXVGA1_GAIN_VAR));
	}

	/**
	 * Sets the VGA1 gain to use in the next acquisition.
	 * 
	 * @param rxVga1Gain - VGA1 gain to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setRxVga1Gain(int rxVga1Gain) throws CommandFailedException {
		setConfigValue(RXVGA1_GAIN_VAR, rxVga1Gain);

		//	Notify all listeners of the change
		getSource().firePropertyChange(RXVGA1_GAIN_VAR, -1, rxVga1Gain);
	}

	/**
	 * Gets the VGA2 gain currently in use.
	 * 
	 * @return the VGA2 gain currently in use.
	 * @throws CommandFailedException 
	 */
	public int getRxVga2Gain() throws CommandFailedException {
		return (int)Double.parseDouble(getConfigValue(RXVGA2_GAIN_VAR));
	}

	/**
	 * Sets the VGA2 gain to use in the next acquisition.
	 * 
	 * @param rxVga2Gain - VGA2 gain to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setRxVga2Gain(int rxVga2Gain) throws CommandFailedException {
		setConfigValue(RXVGA2_GAIN_VAR, rxVga2Gain);

		//	Notify all listeners of the change
		getSource().firePropertyChange(RXVGA2_GAIN_VAR, -1, rxVga2Gain);
	}

	/**
	 * Gets the pre-select filter currently in use.
	 * 
	 * @return the pre-select filter currently in use.
	 * @throws CommandFailedException 
	 */
	public PreselectFilter getPreselectFilter() throws CommandFailedException {
		return PreselectFilter.getFromController(getConfigValue(PRESELECT_FILTER_VAR));
	}

	/**
	 * Sets the pre-select filter to use in the next acquisition.
	 * 
	 * @param preselectFilter - pre-select filter to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setPreselectFilter(PreselectFilter preselectFilter) throws CommandFailedException {
		String value = preselectFilter.getControllerName();
		
		// Below ICD 0.2 the device uses other names for the five band filters, so each is sent
		// under an older band label, e.g. PRESELECT_625_1080 goes out as "660-1090". Bypass and
		// auto keep their controller names. getPreselectFilter does not reverse this mapping, so
		// reading back an older label such as "660-1090" finds no enum constant and returns null.
		if(commandClient.getSrfsVersionInformation().getIcdVersion() < 0.2) {
			switch(preselectFilter) {
				case PRESELECT_300_700: {
					value = "300-660";
					break;
				}
				case PRESELECT_625_1080: {
					value = "660-1090";
					break;
				}
				case PRESELECT_1000_2100: {
					value = "1090-1790";
					break;
				}
				case PRESELECT_1700_2500: {
					value = "1790-2400";
					break;
				}
				case PRESELECT_2200_3800: {
					value = "2400-3800";
					break;
				}
			}
		}
		
		setConfigValue(PRESELECT_FILTER_VAR, value);

		//	Notify all listeners of the change
		getSource().firePropertyChange(PRESELECT_FILTER_VAR, null, preselectFilter);
	}

	/**
	 * Gets the low-pass filter bandwidth currently in use.
	 * 
	 * @return the low-pass filter bandwidth currently in use.
	 * @throws CommandFailedException 
	 */
	public int getLowPassFilterBandwidth() throws CommandFailedException {
		return (int)Double.parseDouble(getConfigValue(LOWPASS_FILTER_VAR));
	}

	/**
	 * Sets the low-pass filter bandwidth to use in the next acquisition.
	 * 
	 * @param lowpassFilterBandwidth - low-pass filter bandwidth to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setLowPassFilterBandwidth(int lowpassFilterBandwidth) throws CommandFailedException {
		setConfigValue(LOWPASS_FILTER_VAR, lowpassFilterBandwidth);

		//	Notify all listeners of the change
		getSource().firePropertyChange(LOWPASS_FILTER_VAR, -1, lowpassFilterBandwidth);
	}

	/**
	 * Gets the warp voltage currently in use.
	 * 
	 * @return the warp voltage currently in use.
	 * @throws CommandFailedException 
	 */
	public int getWarpVoltage() throws CommandFailedException {
		return (int)Double.parseDouble(getConfigValue(WARP_VOLTAGE_VAR));
	}

	/**
	 * Sets the warp voltage to use in the next acquisition.
	 * 
	 * @param warpVoltage - warp voltage to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setWarpVoltage(int warpVoltage) throws CommandFailedException {
		setConfigValue(WARP_VOLTAGE_VAR, warpVoltage);

		//	Notify all listeners of the change
		getSource().firePropertyChange(WARP_VOLTAGE_VAR, -1, warpVoltage);
	}

	/**
	 * Indicates whether decimation is available for the current configuration.
	 * 
	 * @return A boolean value indicating whether decimation is available for the current configuration.
	 */
	public boolean isDecimationAvailable() {
		// Any exception, or a null reply, counts as "not available". This method never throws, so
		// it can be called as a probe before getDecimation or setDecimation.
		String decimationStr = null;
		try {
			decimationStr = getConfigValue(DECIMATION_VAR);
		} catch(Exception e) {}
		
		return decimationStr != null;
	}

	/**
	 * Gets the decimation value in effect when acquiring data.
	 * 
	 * @return the decimation value in effect when acquiring data.
	 * @throws CommandFailedException
	 */
	public int getDecimation() throws CommandFailedException {
		String decimationStr = getConfigValue(DECIMATION_VAR);
		
		// A null reply means no decimation and reads as 1. The value is parsed as a double and
		// truncated, so a reply of "4.0" gives 4.
		return decimationStr != null ? (int)Double.parseDouble(decimationStr) : 1;
	}

	/**
	 * Sets the decimation to apply on the next acquisition.
	 * 
	 * @param decimation - the decimation value to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setDecimation(int decimation) throws CommandFailedException {
		setConfigValue(DECIMATION_VAR, decimation);

		//	Notify all listeners of the change
		getSource().firePropertyChange(DECIMATION_VAR, -1,  decimation);
	}

	/**
	 * Gets the Rx path.
	 * 
	 * @return the Rx path.
	 * @throws CommandFailedException
	 */
	public int getRxPath() throws CommandFailedException {
		return (int)Double.parseDouble(getConfigValue(RX_PATH_VAR));
	}

	/**
	 * Sets the Rx path.
	 * 
	 * @param rxPath - the Rx path to use in the next acquisition.
	 * @throws CommandFailedException
	 */
	public void setRxPath(int rxPath) throws CommandFailedException {
		setConfigValue(RX_PATH_VAR, rxPath);

		//	Notify all listeners of the change
		getSource().firePropertyChange(RX_PATH_VAR, -1,  rxPath);
	}

	/**
	 * Gets the MatchstiqRxConfig currently in use.
	 * 
	 * @return the MatchstiqRxConfig currently in use.
	 * @throws CommandFailedException
	 */
	@Override
	public MatchstiqRxConfig getConfiguration() throws CommandFailedException {
		// Each field comes from a separate query, so the result is assembled from successive
		// reads, not one atomic snapshot. The first failing query aborts the whole call.
		MatchstiqRxConfig cfg = new MatchstiqRxConfig();

		cfg.setCenterFrequency(getCenterFrequency());
		cfg.setSampleRate(getSampleRate());
		cfg.setStepAttenuation(getStepAttenuation());
		cfg.setSecondLnaGain(getSecondLnaGain());
		cfg.setRxvga1Gain(getRxVga1Gain());
		cfg.setRxvga2Gain(getRxVga2Gain());
		cfg.setRxLowpassFilter(getLowPassFilterBandwidth());
		cfg.setPreselectFilter(getPreselectFilter());
		cfg.setFrontLnaEnabled(isFrontLnaEnabled());
		cfg.setWarpVoltage(getWarpVoltage());
		cfg.setDecimation(getDecimation());
		cfg.setRxPath(getRxPath());
		
		return cfg;
	}

	@Override
	public MatchstiqRxConfig getConfiguration(int configId, String channel) throws CommandFailedException {
		SrfsCommandReply reply = getConfigIdReply(configId);
		MatchstiqRxConfig cfg = new MatchstiqRxConfig();

		// Any IllegalArgumentException from a missing or unparseable field, including
		// NumberFormatException, is rethrown as CommandFailedException. Frequency and sample rate
		// are read as doubles and truncated to long.
		try {
			cfg.setCenterFrequency((long)reply.getDouble("frequency"));
			cfg.setSampleRate((long)reply.getDouble("sample_rate"));
			cfg.setStepAttenuation(reply.getDouble(STEP_ATTEN_VAR));
			cfg.setSecondLnaGain(reply.getInteger(SECOND_LNA_GAIN_VAR));
			cfg.setRxvga1Gain(reply.getInteger(RXVGA1_GAIN_VAR));
			cfg.setRxvga2Gain(reply.getInteger(RXVGA2_GAIN_VAR));
			cfg.setRxLowpassFilter(reply.getInteger(LOWPASS_FILTER_VAR));
			cfg.setPreselectFilter(PreselectFilter.getFromController(reply.getString(PRESELECT_FILTER_VAR)));
			cfg.setFrontLnaEnabled(reply.getString(FRONT_LNA_VAR).equalsIgnoreCase("enabled"));
			cfg.setWarpVoltage(reply.getInteger(WARP_VOLTAGE_VAR));
			cfg.setRxPath(reply.getInteger(RX_PATH_VAR));
			
			//	Default to no decimation when the reply doesn't include it
			if(reply.isValueAvailable(DECIMATION_VAR)) {
				cfg.setDecimation((int)reply.getDouble(DECIMATION_VAR));				
			}
			else {
				cfg.setDecimation(1);
			}
		}
		catch(IllegalArgumentException iae) {
			throw new CommandFailedException("Something went wrong parsing the configuration reply: " + iae);
		}

		return cfg;
	}

	/**
	 * Sets the MatchstiqRxConfig currently in use.
	 * 
	 * @param config - The MatchstiqRxConfig to use in the next acquisition.
	 * @throws CommandFailedException 
	 */
	public void setConfiguration(MatchstiqRxConfig config) throws CommandFailedException {
		// Each setter sends its own command, in this order, with center frequency and sample rate
		// first. If one fails, the values set before it stay applied and the later ones are never
		// sent.
		setCenterFrequency(config.getCenterFrequency());
		setSampleRate(config.getSampleRate());

		setStepAttenuation(config.getStepAttenuation());
		setSecondLnaGain(config.getSecondLnaGain());
		setRxVga2Gain(config.getRxvga2Gain());

		setLowPassFilterBandwidth(config.getRxLowpassFilter());
		setPreselectFilter(config.getPreselectFilter());
		setFrontLnaEnabled(config.isFrontLnaEnabled());

		setRxVga1Gain(config.getRxvga1Gain());
		setWarpVoltage(config.getWarpVoltage());
		setRxPath(config.getRxPath());
		
		// Decimation is sent last and a failure is ignored, so a device that rejects decimation
		// still receives every other value.
		try {
			setDecimation(config.getDecimation());
		}
		catch(CommandFailedException e) {}
	}

	/**
	 * Returns true if a GPS fix was acquired at the time of its inclusion.
	 * 
	 * @return true if a GPS fix has been acquired.
	 * @throws CommandFailedException 
	 */
	public boolean isGpsFixAcquired() throws CommandFailedException {
		String reply = readValue(GPS_FIX_VAR);
		// Only "acquired", in any case, counts as a fix. Every other reply gives false.
		return reply.equalsIgnoreCase("acquired");
	}

	/**
	 * Returns the temperature.
	 * 
	 * @return The temperature.
	 * @throws CommandFailedException 
	 */
	public int getTemp() throws CommandFailedException {
		String reply = readValue(TEMP_VAR);
		// Unlike the other getters, this uses Integer.parseInt, so a reply with a decimal point,
		// such as "41.0", throws NumberFormatException.
		return Integer.parseInt(reply);
	}
	
	/**
	 * Sets the data flow mode, either block or continuous.
	 * 
	 * Once set, the data flow mode remains until it is changed.
	 * 
	 * @param dataFlowMode the data flow mode.
	 * @throws CommandFailedException if the command fails for any reason.
	 */
	public void setDataFlowMode(DataFlowMode dataFlowMode) throws CommandFailedException {
		 // Unlike the other setters, this fires no property change event.
		 setConfigValue(DATAFLOW_MODE_VAR, dataFlowMode.getControllerName());
	}
	
	/**
	 * Gets the data flow mode, either block or continuous.
	 * 
	 * @return the data flow mode.
	 * @throws CommandFailedException if the command fails for any reason.
	 */
	public DataFlowMode getDataFlowMode() throws CommandFailedException {
		 return DataFlowMode.getFromController(getConfigValue(DATAFLOW_MODE_VAR));
	}
	
	/**
	 * Enum identifying the data flow mode.
	 *
	 */
	public static enum DataFlowMode {
		/** Block mode. */
		BLOCK("block"),
		/** Continuous mode. */
		CONTINUOUS("continuous");
		
		protected final String controllerName;
		
		DataFlowMode(String controllerName) {
			this.controllerName = controllerName; 
		}
		
		public String getControllerName() {
			return controllerName;
		}
		
		public static DataFlowMode getFromController(String value) {
			for(DataFlowMode mode : DataFlowMode.values()) {
				// The match is exact and case sensitive. An unknown value returns null, and a null
				// value throws NullPointerException.
				if(value.equals(mode.getControllerName())) {
					return mode;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Enum identifying the Matchstiq preselect filter.
	 * 
	 *
	 */
	public static enum PreselectFilter {
		/** 300 - 700 MHz preselect bandpass filter. */
		PRESELECT_300_700("300MHz-700MHz", "300-700"),
		/** 625 - 1080 MHz preselect bandpass filter. */
		PRESELECT_625_1080("625MHz-1080MHz", "625-1080"),
		/** 1000 - 2100 MHz preselect bandpass filter. */
		PRESELECT_1000_2100("1000MHz-2100MHz", "1000-2100"),
		/** 1700 - 2500 MHz preselect bandpass filter. */
		PRESELECT_1700_2500("1700MHz-2500MHz", "1700-2500"),
		/** 2200 - 3800 MHz preselect bandpass filter. */
		PRESELECT_2200_3800("2200MHz-3800MHz", "2200-3800"),
		/** Bypass all filters. */
		PRESELECT_BYPASS_300_3800("None", "bypass"),
		/** Auto-select. */
		PRESELECT_AUTO("Auto", "auto");
		
		/**
		 * The display name is what toString returns for lists shown to the user. The controller
		 * name is what the device receives.
		 */
		protected final String displayName;
		protected final String controllerName;
		
		PreselectFilter(String displayName, String controllerName) {
			this.displayName = displayName;
			this.controllerName = controllerName;
		}

		public String getDisplayName() {
			return displayName;
		}
		
		public String getControllerName() {
			return controllerName;
		}
		
		public static PreselectFilter getFromController(String value) {
			for(PreselectFilter filter : PreselectFilter.values()) {
				// The match is exact and case sensitive against the controller name, not the
				// display name. An unknown value returns null, and a null value throws
				// NullPointerException.
				if(value.equals(filter.getControllerName())) {
					return filter;
				}
			}
			
			return null;
		}
		
		@Override
		public String toString() {
			return displayName;
		}
	}
}
