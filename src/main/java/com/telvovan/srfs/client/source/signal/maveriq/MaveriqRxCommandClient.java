package com.telvovan.srfs.client.source.signal.maveriq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.BoundsL;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.SrfsCommandReply;
import com.telvovan.srfs.client.source.signal.SignalCommandClient;

/**
 * Client for one Maveriq receiver. Tuning and gain settings are per channel, so the overloads
 * without a channel argument throw instead of picking one.
 */
public class MaveriqRxCommandClient extends SignalCommandClient {
	
	/**
	 * Each filter has a label for display and a name used in the controller's preselect_filter
	 * variable.
	 */
	public enum PreselectFilter {
		PRESELECT_70_160("70MHz-160MHz", "70-160"),
		PRESELECT_160_400("160MHz-400MHz", "160-400"),
		PRESELECT_400_800("400MHz-800MHz", "400-800"),
		PRESELECT_800_1600("800MHz-1600MHz", "800-1600"),
		PRESELECT_1600_3000("1600MHz-3000MHz", "1600-3000"),
		RESELECT_3000_6000("3000MHz-6000MHz", "3000-6000"),
		PRESELECT_BYPASS("None", "bypass"),
		PRESELECT_AUTO("Auto", "auto"),
		;
		
		protected final String displayName;
		protected final String controllerName;
		
		private PreselectFilter(String displayName, String controllerName) {
			this.displayName = displayName;
			this.controllerName = controllerName;
		}
		
		public String getDisplayName() {
			return this.displayName;
		}
		
		public String getControllerName() {
			return this.controllerName;
		}
		
		/**
		 * Exact, case-sensitive match on the controller name. Returns null when nothing matches; a
		 * null argument throws NullPointerException.
		 */
		public static PreselectFilter getFromController(String controllerName) {
			for(PreselectFilter filter : PreselectFilter.values()) {
				if (controllerName.equals(filter.getControllerName())) {
					return filter;
				}
			}
			return null;
		}
		
		/**
		 * Returns the display name, so lists and combo boxes show "70MHz-160MHz" rather than the
		 * constant name.
		 */
		public String toString() {
			return this.displayName;
		}
	}
	
	public enum RxGainMode {
		MANUAL("manual"),
		AUTOMATIC("automatic"),
		;
		
		protected final String modeName;
		
		private RxGainMode(String modeName) {
			this.modeName = modeName;
		}
		
		public String getModeName() {
			return this.modeName;
		}
		
		/**
		 * Case-sensitive, unlike isAutomaticGainControlEnabled, which ignores case. An unknown
		 * name gives null.
		 */
		public static RxGainMode getFromModeName(String modeName) {
			for(RxGainMode mode : RxGainMode.values()) {
				if (modeName.equals(mode.getModeName())) {
					return mode;
				}
			}
			return null;
		}
	}
	
	public enum DataFlowMode {
		BLOCK("block"),
		CONTINUOUS("continuous"),
		;
		
		protected final String controllerName;
		
		private DataFlowMode(String controllerName) {
			this.controllerName = controllerName;
		}
		
		public String getControllerName() {
			return this.controllerName;
		}
		
		/**
		 * Returns null for an unknown controller name.
		 */
		public static DataFlowMode getFromController(String controllerName) {
			for(DataFlowMode flowMode : DataFlowMode.values()) {
				if (controllerName.equals(flowMode.getControllerName())) {
					return flowMode;
				}
			}
			return null;
		}
	}
	
	/**
	 * Controller variable names. Per-channel reads and writes use them with the channel prefix, as
	 * in "A1:rx_gain".
	 */
	public final static String RX_GAIN_VAR = "rx_gain";
	public final static String PRESELECT_FILTER_VAR = "preselect_filter";
	public final static String LNA1_VAR = "lna1";
	public final static String LNA2_VAR = "lna2";
	public final static String STEP_ATTEN_VAR = "step_atten";
	public final static String RX_GAIN_MODE_VAR = "gain_mode";
	public final static String WARP_VOLTAGE_VAR = "warp_voltage";
	public final static String DECIMATION_VAR = "decimation";
	public final static String GPS_FIX_VAR = "gps_fix";
	public final static String TEMP_VAR = "temp";
	public final static String DATAFLOW_MODE_VAR = "data_flow_mode";
	
	public final static int SRFS_SOURCE_MAVERIQ_RX_DECIMATION_MIN = 1;
	public final static int SRFS_SOURCE_MAVERIQ_RX_DECIMATION_MAX = 128;
	public final static int SRFS_SOURCE_MAVERIQ_RX_DECIMATION_RESOLUTION = 1;
	
	public final static int SRFS_SOURCE_MAVERIQ_RX_GAIN_MIN = 0;
	public final static int SRFS_SOURCE_MAVERIQ_RX_GAIN_MAX = 76;
	public final static int SRFS_SOURCE_MAVERIQ_RX_GAIN_RESOLUTION = 1;
	
	/**
	 * The float literals are exact in binary, so widening to double keeps 0.0, 31.5 and 0.5
	 * exactly. That gives 64 settings, 0.0 through 31.5.
	 */
	public final static double SRFS_SOURCE_MAVERIQ_STEP_ATTEN_MIN = 0.0f;
	public final static double SRFS_SOURCE_MAVERIQ_STEP_ATTEN_MAX = 31.5f;
	public final static double SRFS_SOURCE_MAVERIQ_STEP_ATTEN_RESOLUTION = 0.5f;
	
	public final static int SRFS_SOURCE_MAVERIQ_RX_WARP_VOLTAGE_MIN = 683;
	public final static int SRFS_SOURCE_MAVERIQ_RX_WARP_VOLTAGE_MAX = 3413;
	public final static int SRFS_SOURCE_MAVERIQ_RX_WARP_VOLTAGE_RESOLUTION = 1;
	
	/**
	 * Each limit can be overridden with a system property, such as
	 * -Dmaveriq_sample_rate_max=50000000. Long.getLong uses the default when the property is
	 * absent or not a number. These are read once, when the class loads.
	 */
	public final static BoundsL MAVERIQ_CENTER_FREQUENCY_BOUNDS = new BoundsL(Long.getLong("maveriq_center_frequency_min", 47000000l), Long.getLong("maveriq_center_frequency_max", 6000000000l), 1);
	public final static BoundsL MAVERIQ_SAMPLE_RATE_BOUNDS = new BoundsL(Long.getLong("maveriq_sample_rate_min", 233000l), Long.getLong("maveriq_sample_rate_max", 42000000l), 1);
	public final static BoundsL MAVERIQ_BANDWIDTH_BOUNDS = new BoundsL(Long.getLong("maveriq_bandwidth_min", 233000l), Long.getLong("maveriq_bandwidth_max", 61440000l), 1);
	
	public MaveriqRxCommandClient(SRFSCommandClient commandClient, MaveriqRxSource signalSource) {
		super(commandClient, signalSource);
	}
	
	public MaveriqRxSource getSource() {
		return (MaveriqRxSource) super.getSource();
	}
	
	/**
	 * Set the Maveriq module for signal reception with all default values.
	 */
	@Deprecated
	public void configureWithDefaults() throws CommandFailedException {
		this.setConfigValue("status", "enabled");
	}
	
	/**
	 * @return The bounds for the Maveriq Rx center frequency.
	 */
	public BoundsL getCenterFrequencyBounds() {
		return MAVERIQ_CENTER_FREQUENCY_BOUNDS;
	}
	
	/**
	 * @return The bounds for the Maveriq Rx sample rate.
	 */
	public BoundsL getSampleRateBounds() {
		return MAVERIQ_SAMPLE_RATE_BOUNDS;
	}
	
	/**
	 * @return The bounds for the Maveriq Rx bandwidth.
	 */
	public BoundsL getBandwidthBounds() {
		return MAVERIQ_BANDWIDTH_BOUNDS;
	}
	
	/**
	 * @return The current center frequency for the Rx module (in Hz).
	 */
	public long getCenterFrequency() throws CommandFailedException {
		// Every Maveriq setting is per channel. Callers must use the overload that takes a
		// channel.
		throw new IllegalArgumentException("Unsupported on Maveriq, must specify a channel");
	}
	
	/**
	 * @param channel the channel we are interested in.
	 * @return The current center frequency for the Rx module (in Hz).
	 */
	public long getCenterFrequency(String channel) throws CommandFailedException {
		// Parsed as a double and truncated, so a reply like "2.4e9" still works and any fraction
		// is dropped.
		return (long) Double.parseDouble(getConfigValue("frequency", channel));
	}
	
	/**
	 * @return The current sample rate for the Rx module.
	 */
	public long getSampleRate() throws CommandFailedException {
		throw new IllegalArgumentException("Unsupported on Maveriq, must specify a channel");
	}
	
	/**
	 * @param channel the channel we are interested in.
	 * @return The current sample rate for the Rx module.
	 */
	public long getSampleRate(String channel) throws CommandFailedException {
		return (long) Double.parseDouble(getConfigValue("sample_rate", channel));
	}
	
	/**
	 * @param channel the channel we are interested in.
	 * @return the Bandwidth set for our channel.
	 */
	public long getBandwidth(String channel) throws CommandFailedException {
		
		String bandwidthString = getConfigValue("bandwidth", channel);
		
		// Something that lets us know a bandwidth is not set by default.
		if (null == bandwidthString) {
			return -1;
		}
		else {
			return (long) Double.parseDouble(bandwidthString);
		}
	}
	
	/**
	 * @param centerFrequency The new center frequency for the Rx module (in Hz).
	 */
	public void setCenterFrequency(long centerFrequency) throws CommandFailedException {
		throw new IllegalArgumentException("Unsupported on Maveriq, must specify a channel");
	}
	
	/**
	 * @param centerFrequency The new center frequency for the Rx module (in Hz).
	 */
	public void setCenterFrequency(long centerFrequency, String channel) throws CommandFailedException {
		System.out.println(getClass().getName() + ": Setting RX frequency to: " + centerFrequency);
		// Both channels in a pair are tuned together, so the same value goes to both variables.
		long[] values = { centerFrequency, centerFrequency };
		// Matching is by substring and "A" is tested first. "A2" writes A1 and A2, and a name
		// containing both letters goes to the A pair. A name with neither letter sends nothing and
		// fires no event.
		if (channel.contains("A")) {
			String[] configVariables = { "A1:frequency", "A2:frequency" };
			setConfigValues(configVariables, values);
			// The event name carries the channel, as in "centerFrequencyProperty:A1". The old
			// value -1 lies outside the frequency bounds, so it never equals the new value.
			signalSource.firePropertyChange("centerFrequencyProperty:" + channel, -1l, centerFrequency);
		}
		else if (channel.contains("B")) {
			String[] configVariables = { "B1:frequency", "B2:frequency" };
			setConfigValues(configVariables, values);
			signalSource.firePropertyChange("centerFrequencyProperty:" + channel, -1l, centerFrequency);
		}
	}
	
	/**
	 * @param sampleRate The new sample rate for the Rx module.
	 */
	public void setSampleRate(long sampleRate) throws CommandFailedException {
		throw new IllegalArgumentException("Unsupported on Maveriq, must specify a channel");
	}
	
	/**
	 * @param sampleRate The new sample rate for the Rx module.
	 */
	public void setSampleRate(long sampleRate, String channel) throws CommandFailedException {
		System.out.println(getClass().getName() + ": Setting RX sample rate to: " + sampleRate);
		long[] values = { sampleRate, sampleRate };
		if (channel.contains("A")) {
			String[] configVariables = { "A1:sample_rate", "A2:sample_rate" };
			setConfigValues(configVariables, values);
			signalSource.firePropertyChange("sampleRateProperty:" + channel, -1l, sampleRate);
		}
		else if (channel.contains("B")) {
			String[] configVariables = { "B1:sample_rate", "B2:sample_rate" };
			setConfigValues(configVariables, values);
			signalSource.firePropertyChange("sampleRateProperty:" + channel, -1l, sampleRate);
		}
	}
	
	/**
	 * Set the bandwidth for the given channel.
	 * @param bandwidth - the desired bandwidth for this channel
	 * @param channel - the channel for which the bandwidth is set
	 */
	public void setBandwidth(long bandwidth, String channel) throws CommandFailedException {
		System.out.println(getClass().getName() + ": Setting RX bandwidth to: " + bandwidth);
		long[] values = { bandwidth, bandwidth };
		if (channel.contains("A")) {
			String[] configVariables = { "A1:bandwidth", "A2:bandwidth" };
			setConfigValues(configVariables, values);
			signalSource.firePropertyChange(MaveriqRxSource.BANDWIDTH_PROPERTY + ":" + channel, -1l, bandwidth);
		}
		else if (channel.contains("B")) {
			String[] configVariables = { "B1:bandwidth", "B2:bandwidth" };
			setConfigValues(configVariables, values);
			signalSource.firePropertyChange(MaveriqRxSource.BANDWIDTH_PROPERTY + ":" + channel, -1l, bandwidth);
		}
	}
	
	/**
	 * @return True if Automatic Gain Control (AGC) is enabled. False
	 * 	means Manual Gain Control (MGC) is being used.
	 */
	public boolean isAutomaticGainControlEnabled(String channel) throws CommandFailedException {
		// Any reply other than "automatic", in any case, counts as manual gain control.
		return (getConfigValue(MaveriqRxCommandClient.RX_GAIN_MODE_VAR, channel).equalsIgnoreCase("automatic"));
	}
	
	/**
	 * @param enableAuto True to enable Automatic Gain Control (AGC). False to
	 * 	enable Manual Gain Control (MGC).
	 */
	public void setAutomaticGainControlEnabled(boolean enableAuto, String channel) throws CommandFailedException {
		setConfigValue(MaveriqRxCommandClient.RX_GAIN_MODE_VAR, enableAuto ? "automatic" : "manual", channel);
		// The old value is the negation of the new one, so the two always differ.
		getSource().firePropertyChange(MaveriqRxSource.AUTOMATIC_GAIN_CONTROL_PROPERTY + ":" + channel, !enableAuto, enableAuto);
	}
	
	/**
	 * @return The value being used for Maveriq hardware gain (only used
	 * 	when Automatic Gain Control (AGC) is disabled).
	 */
	public int getRxGain(String channel) throws CommandFailedException {
		return (int) Double.parseDouble(getConfigValue(MaveriqRxCommandClient.RX_GAIN_VAR, channel));
	}
	
	/**
	 * @param rxGain The value to use for Maveriq hardware gain. Only used
	 * 	when Automatic Gain Control (AGC) is disabled).
	 */
	public void setRxGain(int rxGain) throws CommandFailedException {
		throw new IllegalArgumentException("Unsupported on Maveriq, must specify a channel");
	}
	
	/**
	 * @param rxGain The value to use for Maveriq hardware gain. Only used
	 * 	when Automatic Gain Control (AGC) is disabled).
	 * @param channel - the channel for which we set the gain
	 */
	public void setRxGain(int rxGain, String channel) throws CommandFailedException {
		setConfigValue(MaveriqRxCommandClient.RX_GAIN_VAR, rxGain, channel);
		getSource().firePropertyChange(MaveriqRxSource.RX_GAIN_PROPERTY + ":" + channel, -1, rxGain);
	}
	
	/**
	 * @return True if lna1 is in use by the Rx module
	 */
	public boolean isLna1Enabled(String channel) throws CommandFailedException {
		return (getConfigValue(MaveriqRxCommandClient.LNA1_VAR, channel).equalsIgnoreCase("enabled"));
	}
	
	/**
	 * @param useLna1 true if lna1 is desired in use
	 */
	public void setLna1Enabled(boolean useLna1, String channel) throws CommandFailedException {
		System.out.println("MaveriqRxCommandClient: Setting LNA1 enabled: " + useLna1);
		setConfigValue(MaveriqRxCommandClient.LNA1_VAR, useLna1 ? "enabled" : "disabled", channel);
		getSource().firePropertyChange(MaveriqRxSource.LNA1_PROPERTY + ":" + channel, !useLna1, useLna1);
	}
	
	/**
	 * @return True if lna2 is in use by the Rx module
	 */
	public boolean isLna2Enabled(String channel) throws CommandFailedException {
		return (getConfigValue(MaveriqRxCommandClient.LNA2_VAR, channel).equalsIgnoreCase("enabled"));
	}
	
	/**
	 * @param useLna2 true if lna2 is desired in use
	 */
	public void setLna2Enabled(boolean useLna2, String channel) throws CommandFailedException {
		System.out.println("MaveriqRxCommandClient: Setting LNA2 enabled: " + useLna2);
		setConfigValue(MaveriqRxCommandClient.LNA2_VAR, useLna2 ? "enabled" : "disabled", channel);
		getSource().firePropertyChange(MaveriqRxSource.LNA2_PROPERTY + ":" + channel, !useLna2, useLna2);
	}
	
	/**
	 * @return The step attenuation value currently in use by the Maveriq module
	 */
	public double getStepAttenuation(String channel) throws CommandFailedException {
		return Double.parseDouble(getConfigValue(MaveriqRxCommandClient.STEP_ATTEN_VAR, channel));
	}
	
	/**
	 * @param stepAtten Value of the step attenuation the Maveriq module should use
	 */
	public void setStepAttenuation(double stepAtten, String channel) throws CommandFailedException {
		System.out.println("MaveriqRxCommandClient: Setting step attenuation to: " + stepAtten);
		setConfigValue(MaveriqRxCommandClient.STEP_ATTEN_VAR, stepAtten, channel);
		getSource().firePropertyChange(MaveriqRxSource.STEP_ATTEN_PROPERTY + ":" + channel, -1.0, stepAtten);
	}
	
	/**
	 * @return The filter currently in use by the Preselection component. 
	 */
	public PreselectFilter getPreselectFilter(String channel) throws CommandFailedException {
		// Returns null if the controller reports a name that no enum constant has.
		return PreselectFilter.getFromController(getConfigValue(MaveriqRxCommandClient.PRESELECT_FILTER_VAR, channel));
	}
	
	/**
	 * @param preselectFilter Input filter desired to be used by the Preselection component. 
	 */
	public void setPreselectFilter(PreselectFilter preselectFilter, String channel) throws CommandFailedException {
		// A null filter throws here, before anything is sent.
		String controllerName = preselectFilter.getControllerName();
		setConfigValue(MaveriqRxCommandClient.PRESELECT_FILTER_VAR, controllerName, channel);
		// The old value is null, so the event always carries a change.
		getSource().firePropertyChange(MaveriqRxSource.PRESELECT_FILTER_PROPERTY + ":" + channel, null, preselectFilter);
	}
	
	/**
	 * @return voltage level value being used for warp
	 */
	public int getWarpVoltage() throws CommandFailedException {
		// Warp voltage is device-wide: it is read without a channel, and its event has no channel
		// suffix.
		return (int) Double.parseDouble(getConfigValue(MaveriqRxCommandClient.WARP_VOLTAGE_VAR));
	}
	
	/**
	 * @param warpVoltage for Maveriq warp
	 */
	public void setWarpVoltage(int warpVoltage) throws CommandFailedException {
		setConfigValue(MaveriqRxCommandClient.WARP_VOLTAGE_VAR, warpVoltage);
		getSource().firePropertyChange(MaveriqRxSource.WARP_VOLTAGE_PROPERTY, -1, warpVoltage);
	}
	
	/**
	 * @return True if the decimation config value is available in the daemon,
	 * 	in which case the label and spinner controls for it should be visible.
	 */
	public boolean isDecimationAvailable() {
		// Any failure, including a command error, counts as "not available". A null value means
		// the daemon does not have the variable.
		String decimationStr = null;
		try {
			decimationStr = getConfigValue(MaveriqRxCommandClient.DECIMATION_VAR);
		}
		catch (Exception e) {
			// Do nothing - we return false below
		}
		return (decimationStr != null);
	}
	
	/**
	 * @return Current decimation set for the Rx signal processing chain
	 */
	public int getDecimation() throws CommandFailedException {
		String decimationStr = getConfigValue(MaveriqRxCommandClient.DECIMATION_VAR);
		// A missing value means a decimation factor of 1, matching getConfiguration(int, String).
		return (decimationStr == null) ? 1 : (int) Double.parseDouble(decimationStr);
	}
	
	/**
	 * @param decimation Desired decimation for the Rx processing chain
	 */
	public void setDecimation(int decimation) throws CommandFailedException {
		setConfigValue(MaveriqRxCommandClient.DECIMATION_VAR, decimation);
		getSource().firePropertyChange(MaveriqRxSource.DECIMATION_PROPERTY, -1, decimation);
	}
	
	/* (non-Javadoc)
	 * @see com.telvovan.srfs.client.source.signal.SignalCommandClient#getConfiguration()
	 */
	public MaveriqRxConfig getConfiguration() throws CommandFailedException {
		// Bandwidth, decimation and the preselect filter are not read here.
		MaveriqRxConfig config = new MaveriqRxConfig();
		
		// We only handle channel A1 for now.
		String channel = "A1";
		config.setCenterFrequency(getCenterFrequency(channel));
		config.setSampleRate(getSampleRate(channel));
		config.setStepAttenuation(getStepAttenuation(channel));
		config.setAutomaticGainControlEnabled(isAutomaticGainControlEnabled(channel));
		config.setRxGain(getRxGain(channel));
		config.setLna1Enabled(isLna1Enabled(channel));
		config.setLna2Enabled(isLna2Enabled(channel));
        return config;
	}
	
	/* (non-Javadoc)
	 * @see com.telvovan.srfs.client.source.signal.SignalCommandClient#getConfiguration()
	 */
	public MaveriqRxConfig getConfiguration(int conf_id, String channel) throws CommandFailedException {
		// All values come from one stored reply. Keys carry the channel prefix, except decimation.
		SrfsCommandReply reply = getConfigIdReply(conf_id);
		
		MaveriqRxConfig config = new MaveriqRxConfig();
		try {
			config.setCenterFrequency((long) reply.getDouble(channel + ":frequency"));
			try {
				// The rate the hardware actually reached is used first. The requested sample_rate
				// is the fallback when the reply lacks it.
				config.setSampleRate((long) reply.getDouble(channel + ":actual_sample_rate"));
			}
			catch (IllegalArgumentException iae) {
				config.setSampleRate((long) reply.getDouble(channel + ":sample_rate"));
			}
			try {
				config.setBandwidth((long) reply.getDouble(channel + ":actual_bandwidth"));
			}
			catch(IllegalArgumentException iae) {
				config.setBandwidth(-1); // no bandwidth reported for this channel
			}
			config.setStepAttenuation(reply.getDouble(channel + ":step_atten"));
			config.setAutomaticGainControlEnabled(reply.getString(channel + ":gain_mode").equalsIgnoreCase("automatic"));
			config.setRxGain(reply.getInteger(channel + ":rx_gain"));
			config.setLna1Enabled(reply.getString(channel + ":lna1").equalsIgnoreCase("enabled"));
			config.setLna2Enabled(reply.getString(channel + ":lna2").equalsIgnoreCase("enabled"));
			
			// If the decimation value is unavailable in the controller, a
			// decimation factor of 1 is assumed.
			if (reply.isValueAvailable("decimation")) {
				config.setDecimation((int) reply.getDouble("decimation"));
			}
			else {
				config.setDecimation(1);
			}
		}
		catch(IllegalArgumentException iae) {
			// Any other missing or malformed key turns into a CommandFailedException, so callers
			// get no partly filled config.
			throw new CommandFailedException("Something went wrong parsing the configuration reply: " + iae);
		}
		return config;
	}
	
	public void setConfiguration(MaveriqRxConfig config) throws CommandFailedException {
		throw new IllegalArgumentException("METODO - This is not implemented yet.");
	}
	
	/**
	 * @return Whether the GPS time is locked-in and ready for use.
	 */
	public boolean isGpsFixAcquired() throws CommandFailedException {
		// readValue, unlike getConfigValue, is used for live status values such as the GPS fix and
		// temperature.
		String reply = readValue(MaveriqRxCommandClient.GPS_FIX_VAR);
		return (reply.equalsIgnoreCase("acquired"));
	}
	
	/**
	 * @return Temperature read by a Maveriq sensor.
	 */
	public int getTemp() throws CommandFailedException {
		String reply = readValue(MaveriqRxCommandClient.TEMP_VAR);
		// Integer.parseInt rejects fractional replies such as "41.5" with NumberFormatException.
		// The other getters avoid this by parsing as a double.
		return Integer.parseInt(reply);
	}
	
	public void setDataFlowMode(DataFlowMode flowMode) throws CommandFailedException {
		// No property change event is fired for the data flow mode. A null mode throws before
		// anything is sent.
		setConfigValue(MaveriqRxCommandClient.DATAFLOW_MODE_VAR, flowMode.getControllerName());
	}
	
	public DataFlowMode getDataFlowMode() throws CommandFailedException {
		// Returns null when the controller reports a mode not in DataFlowMode.
		return DataFlowMode.getFromController(getConfigValue(MaveriqRxCommandClient.DATAFLOW_MODE_VAR));
	}
}
