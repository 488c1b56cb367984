/*
 * Sends configuration commands for a signal source through the inherited command client and turns
 * the string replies into typed values. Frequency and sample-rate setters write one key through
 * setConfigValue and then fire a change on the SignalSource so listeners see the new value.
 * Getters read a key back and parse it. Per-channel keys take the form "channel:key", and methods
 * without a channel use the bare key.
 */
package com.telvovan.srfs.client.source.signal;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.BoundsL;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.SrfsCommandReply;
import com.telvovan.srfs.client.source.data.DataCommandClient;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SignalCommandClient extends DataCommandClient {

	/** Default bounds */
    public static final BoundsL DEFAULT_CENTER_FREQUENCY_BOUNDS = new BoundsL(300000000l, 2000000000l, 1);
    public static final BoundsL DEFAULT_SAMPLE_RATE_BOUNDS = new BoundsL(1000000l, 20000000l, 1);

    /**
     * Reply key read by isCalibratedPower and getPowerCalibrationFactor, which treat an empty
     * value or "relative" as uncalibrated and a number as the factor.
     */
    public static final String RX_CALIBRATION_FACTOR_VAR = "rx_calibration_factor";
    
    public static final String FREQUENCY_VAR = "frequency";
    /**
     * Read by getBandwidth, while setBandwidth writes BANDWIDTH_VAR, so a bandwidth read back
     * comes from a different key than the one written.
     */
    public static final String ACTUAL_BANDWIDTH_VAR = "actual_bandwidth";
    public static final String BANDWIDTH_VAR = "bandwidth";
    public static final String ACTUAL_SAMPLE_RATE_VAR = "actual_sample_rate";
    public static final String SAMPLE_RATE_VAR = "sample_rate";

    /**
     * Kept with its concrete type so property changes can be fired on it without a cast.
     */
    protected SignalSource signalSource = null;
	
	public SignalCommandClient(SRFSCommandClient commandClient, SignalSource signalSource) {
		super(commandClient, signalSource);
		this.signalSource = signalSource;
	}

	@Override
	public SignalSource getSource() {
		return (SignalSource)super.getSource();
	}

	@Override
	public void refreshConfiguration() {
		super.refreshConfiguration();
	}

	@Deprecated
	public void configureWithDefaults() throws CommandFailedException {
		// Builds "config! <identifier> frequency 935200000 sample_rate 8000000 status enabled" as
		// one command, and the events below report those same two literals.
		String cmd = String.format("config!" + " %s frequency 935200000 sample_rate 8000000 status enabled",
				commandClient.getSourceCommandIdentifier(dataSource));
		send(cmd);
		signalSource.firePropertyChange(SignalSource.CENTER_FREQUENCY_PROPERTY, -1L, 935200000L);
		signalSource.firePropertyChange(SignalSource.SAMPLE_RATE_PROPERTY, -1L, 8000000L);
	}
	
	/**
	 * Configures the source with the provided frequency and sample rate.
	 * @param frequency
	 * @param sampleRate
	 * @throws CommandFailedException
	 */
	@Deprecated
	public void configureSource(long frequency, int sampleRate) throws CommandFailedException {
		String cmd = String.format("config!" + " %s frequency %s sample_rate %s",
				commandClient.getSourceCommandIdentifier(dataSource), Long.toString(frequency), Integer.toString(sampleRate));
		send(cmd);
		signalSource.firePropertyChange(SignalSource.CENTER_FREQUENCY_PROPERTY, -1L, frequency);
		signalSource.firePropertyChange(SignalSource.SAMPLE_RATE_PROPERTY, -1L, sampleRate);
	}
	
	public String[] getAvailableChannels() throws CommandFailedException {
		SrfsCommandReply reply = SrfsCommandReply.parse(getConfigReply());
		ArrayList<String> discoveredChannels = new ArrayList<String>();
		// Only keys containing "frequency" and a colon count, and the text before the first colon
		// is the channel, so "rx0:frequency" yields "rx0" while a bare "frequency" is skipped.
		// Repeats are dropped, and first-seen order is kept.
		for (String key : reply.getKeyNames()) {
			if (key.contains(FREQUENCY_VAR)) {
				StringTokenizer st = new StringTokenizer(key, ":");
				if (st.countTokens() > 1) {
					String channel = st.nextToken();
					if (!discoveredChannels.contains(channel)) {
						discoveredChannels.add(channel);
					}
				}
			}
		}
		System.out.println(getClass().getName() + 
			":getAvailableChannels - Available channels: " + discoveredChannels.toString());
		return discoveredChannels.toArray(new String[discoveredChannels.size()]);
	}

	protected SrfsCommandReply getConfigIdReply(int configId) throws CommandFailedException {
		String cmd = String.format("config?" + " %s config_id %d", 
				commandClient.getSourceCommandIdentifier(dataSource), configId);
		SrfsCommandReply reply = SrfsCommandReply.parse(send(cmd));
		return reply;
	}
	
	public BasicRxConfig getConfiguration(int configId, String channel) 
			throws CommandFailedException {
		// Only frequency and sample rate are filled in, so bandwidth, decimation and calibration
		// keep the BasicRxConfig defaults; values are read as doubles and truncated to long.
		SrfsCommandReply reply = getConfigIdReply(configId);
		BasicRxConfig config = new BasicRxConfig();
		try {
			config.setCenterFrequency((long)reply.getDouble(channel + ":"
					+ FREQUENCY_VAR));
			config.setSampleRate((long)reply.getDouble(channel + ":"
					+ SAMPLE_RATE_VAR));
		} catch (IllegalArgumentException iae) {
			// Any IllegalArgumentException from the lookups, including its subclass
			// NumberFormatException, is rethrown as the checked CommandFailedException that
			// callers already handle.
			throw new CommandFailedException("Something went wrong parsing the configuration reply: " + iae);
		}
		return config;
	}
	
	public BasicRxConfig getConfiguration() throws CommandFailedException {
		BasicRxConfig config = new BasicRxConfig();
		config.setCenterFrequency(getCenterFrequency());
		config.setSampleRate(getSampleRate());
		return config;
	}
	
	public void setConfiguration(BasicRxConfig config) throws CommandFailedException {
		// Frequency is sent before sample rate; if the frequency command throws, the sample rate
		// is never sent and no sample-rate event fires.
		setCenterFrequency(config.getCenterFrequency());
		setSampleRate(config.getSampleRate());
	}
	
	public void setCenterFrequency(long frequency) throws CommandFailedException {
		// The event fires only after setConfigValue returns, so a CommandFailedException skips it.
		setConfigValue(FREQUENCY_VAR, frequency);
		signalSource.firePropertyChange(SignalSource.CENTER_FREQUENCY_PROPERTY, -1L, frequency);		
	}
	
	public void setSampleRate(long sampleRate) throws CommandFailedException {
		setConfigValue(SAMPLE_RATE_VAR, sampleRate);
		signalSource.firePropertyChange(SignalSource.SAMPLE_RATE_PROPERTY, -1L, sampleRate);		
	}
	
	public void setBandwidth(long bandwidth) throws CommandFailedException {
		setConfigValue(BANDWIDTH_VAR, bandwidth);
	}
	
	public long getCenterFrequency() throws CommandFailedException {	
		// Parsed as a double and then cast, so a reply such as "935200000.0" or "9.352E8" gives
		// 935200000 and any fraction is dropped.
		return (long)Double.parseDouble(getConfigValue(FREQUENCY_VAR));
	}
	
	public long getSampleRate() throws CommandFailedException {
		return (long)Double.parseDouble(getConfigValue(SAMPLE_RATE_VAR));
	}
	
	public long getBandwidth() throws CommandFailedException {
		return (long)Double.parseDouble(getConfigValue(ACTUAL_BANDWIDTH_VAR));
	}
	
	public boolean isCalibratedPower() throws CommandFailedException {
		return isCalibratedPower("");
	}
	public boolean isCalibratedPower(String channel) throws CommandFailedException {
		boolean trueFalse = false;
		String value;
		if (channel!=null && !channel.isEmpty()) {
			value = getConfigValue(channel + ":" + RX_CALIBRATION_FACTOR_VAR);
		} else {
			value = getConfigValue(RX_CALIBRATION_FACTOR_VAR);
		}
		// Empty or "relative" in any case means uncalibrated, and a number such as "-3.5" means
		// calibrated; anything else, such as "abc", throws instead of returning false.
		if ((value == null) || value.isEmpty() || "relative".equalsIgnoreCase(value)) {
			trueFalse = false;
		} else {
			try
			{
				Double.parseDouble(value);
				trueFalse = true;
			}
			catch(NumberFormatException nfe)
			{
				throw new CommandFailedException(
						"Unexpected rx_calibration_factor value: " + value);
			}
		}
		return trueFalse;
	}

	public double getPowerCalibrationFactor() throws CommandFailedException {
		return getPowerCalibrationFactor("");
	}
	/**
	 * Uses the same key choice and tests as isCalibratedPower, but an uncalibrated value throws
	 * rather than returning a default, so check isCalibratedPower first.
	 */
	public double getPowerCalibrationFactor(String channel) throws CommandFailedException {
		Double value;
		String stringValue;
		if (channel!=null && !channel.isEmpty()) {
			stringValue = getConfigValue(channel + ":" + RX_CALIBRATION_FACTOR_VAR);
		} else {
			stringValue = getConfigValue(RX_CALIBRATION_FACTOR_VAR);
		}
		if ((stringValue == null) || stringValue.isEmpty() || "relative".equalsIgnoreCase(stringValue)) {
			throw new CommandFailedException("Power is not calibrated.");
		} else {
			try
			{
				value = Double.parseDouble(stringValue);
			}
			catch(NumberFormatException nfe)
			{
				throw new CommandFailedException(
						"Unexpected rx_calibration_factor value: " + stringValue);
			}
		}

		return value;
	}
	
	public void setStatusEnabled(boolean enabled) throws CommandFailedException {
		setConfigValue("status", enabled ? "enabled" : "disabled");
	}
	
	public void setStatusEnabled(String channel, boolean enabled) throws CommandFailedException {
		setConfigValue(channel + ":" + "status", enabled ? "enabled" : "disabled");
	}
	
	/**
	 * Pairs channels[i] with enabled[i] and sends all keys in one setConfigValues call; enabled
	 * must be at least as long as channels, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public void setStatusEnabled(String[] channels, boolean[] enabled) throws CommandFailedException {
		String[] values = new String[channels.length];
		String[] keys = new String[channels.length];
		for (int i = 0; i < channels.length; ++i) {
			keys[i] = channels[i] + ":" + "status";
			values[i] = enabled[i] ? "enabled" : "disabled";
		}
		setConfigValues(keys, values);
	}

	public boolean isStatusEnabled(String channel) throws CommandFailedException {
		String status = getConfigValue(channel + ":" + "status");
		// Only "enabled", in any case, counts as true; any other status string gives false.
		return status.equalsIgnoreCase("enabled");
	}
	
	public boolean isStatusEnabled() throws CommandFailedException {
		String status = getConfigValue("status");
		return status.equalsIgnoreCase("enabled");
	}
	
	/**
	 * Returns fixed defaults; nothing is queried from the source.
	 */
	public BoundsL getCenterFrequencyBounds() {
        return DEFAULT_CENTER_FREQUENCY_BOUNDS;
    }
	
	public BoundsL getSampleRateBounds() {
	    return DEFAULT_SAMPLE_RATE_BOUNDS;
	}

}
