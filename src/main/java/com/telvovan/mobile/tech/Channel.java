/*
 * Base type for a radio channel with a number, a center and lower and upper edges in hertz, where
 * the width comes from the subclass. updatePower takes an FFT covering a window and, when the
 * channel fits wholly inside that window, averages the bins under the channel. It stores that
 * power and a copy of those bins, and notifies property listeners. Subclasses supply the width,
 * technology name and type, and may override isActive to turn power into an active flag.
 */
package com.telvovan.mobile.tech;

import com.telvovan.tech.Frequency;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class Channel implements Comparable<Channel> {
	public static final String POWER_UPDATE_PROPERTY = "powerUpdateProperty";
	protected float channelPower = Float.NEGATIVE_INFINITY;
	protected String debugStr = "";

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	protected float[] lastFFT = new float[0];
	
	protected int channel;
	protected long centerFrequency;
	protected long lowFreq;
	protected long highFreq;

	/**
	 * getBandwidth runs here before subclass fields are set, so overrides must return a value that
	 * needs no subclass state; integer halving rounds odd widths down.
	 */
	public Channel(int channel, long centerFrequency) {
		this.channel = channel;
		this.centerFrequency = centerFrequency;
		lowFreq = this.centerFrequency - (getBandwidth()/2);
		highFreq = this.centerFrequency + (getBandwidth()/2);
	}

	/*
	 * Bounds come from the given bandwidth instead of getBandwidth()
	 */
	public Channel(int channel, long centerFrequency, int bandwidth) {
		this.channel = channel;
		this.centerFrequency = centerFrequency;
		lowFreq = this.centerFrequency - (bandwidth/2);
		highFreq = this.centerFrequency + (bandwidth/2);
	}

	/**
	 * Copies the number, center, edges and power, but not listeners or the last FFT slice.
	 */
	public Channel(Channel copyChannel) {
		this.channel = copyChannel.getChannel();
		this.centerFrequency = copyChannel.getCenterFrequency();
		this.lowFreq = copyChannel.getLowerBound();
		this.highFreq = copyChannel.getUpperBound();
		this.channelPower = copyChannel.getChannelPower();
	}
	
	/*
	 * GETs
	 */
	public int getChannel() {
		return this.channel;
	}
	public long getCenterFrequency() {
		return this.centerFrequency;
	}
	public long getLowerBound() {
		return this.lowFreq;
	}
	public long getUpperBound() {
		return this.highFreq;
	}

	public abstract int getBandwidth();
	public abstract String getTechnologyName();
	public abstract TechnologyType getTechnologyType();
	
	/**
	 * True only when the whole channel lies inside the window center ± rate/2; a 470–476 MHz
	 * channel fits a 20 MHz window at 475 MHz (465–485 MHz).
	 */
	public boolean isInBounds(long center, long rate) {
		return (lowFreq >= (center - rate/2) && highFreq <= ((rate/2) + center));
	}
	
	/**
	 * The first clause is an overlap test on closed intervals, so channels whose edges only touch
	 * count as overlapping.
	 */
	public boolean isOverlapping(Channel ch) {
		return ((this.getUpperBound() >= ch.getLowerBound() && this.getLowerBound() <= ch.getUpperBound()) ||
				this.isInBounds(ch.getCenterFrequency(), ch.getBandwidth()) ||
				ch.isInBounds(getCenterFrequency(), getBandwidth()));
	}
	
	public void updatePower(long center, long rate, float[] fft) {
		if(isInBounds(center, rate)) {
			// Bin i covers dataStart + i * binSize_hz; with that 20 MHz window and 256 bins, a
			// 470–476 MHz channel maps to start floor(5e6 / 78125) = 64 and end ceil(11e6 / 78125)
			// = 141, so 77 bins are averaged.
			long dataStart = center - rate/2L;
			float binSize_hz = (float)rate / (float)fft.length;		// 78125 for 20MHz / 256

			int startIndex = (int)Math.floor((lowFreq - dataStart) / binSize_hz);
			int endIndex = (int)Math.ceil((highFreq - dataStart) / binSize_hz);
			
			float sum = 0f;
			int binCount = 0;
			for(int i = startIndex; i < endIndex && i < fft.length; i++) {
				sum += fft[i];
				binCount++;
			}
			// With no bins in range, the stored power keeps its old value.
			if(binCount != 0) {
				setChannelPower(sum/(float)binCount);
			}

			debugStr = "DS:" + Long.toString(dataStart) + " (" + Integer.toString(startIndex) + "," + Integer.toString(endIndex) + ") BC:" + binCount + " / sum:" + sum;
			// The array is reused when the count matches, so an array got earlier from getLastFFT
			// is overwritten on the next update.
			if(binCount != lastFFT.length) lastFFT = new float[binCount];
			System.arraycopy(fft, startIndex, lastFFT, 0, binCount);
		}
	}

	public float[] getLastFFT() {
		return this.lastFFT;
	}

	public String getDebugString() {
		return this.debugStr;
	}

	public boolean isActive() {
		return false;
	}

	public String toString() {
		return "Channel " + channel + " (" + Frequency.Unit.toBestString(centerFrequency) + ")";
	}

	/*
	 * Generic Stuff
	 */
	public void setChannelPower(float pwr) {
		channelPower = pwr;
		// The old value sent is always negative infinity, and PropertyChangeSupport fires nothing
		// when old and new values are equal, so resetting power to negative infinity notifies no
		// one.
		if (getPropertyChangeSupport().hasListeners("powerUpdateProperty"))
			getPropertyChangeSupport().firePropertyChange("powerUpdateProperty", Float.NEGATIVE_INFINITY, channelPower);
	}
	public float getChannelPower() {
		return this.channelPower;
	}

	/**
	 * Orders by channel number only, so channels of different technologies with the same number
	 * compare as 0 here even though equals tells them apart.
	 */
	public int compareTo(Channel that) {
		return this.channel - that.channel;
	}

	public boolean equals(Object o) {
		boolean b = false;
		if(o != null && o instanceof Channel) {
			Channel that = (Channel)o;
			if(this.getTechnologyType() == that.getTechnologyType() && this.getCenterFrequency() == that.getCenterFrequency() && this.channel == that.channel && this.getBandwidth() == that.getBandwidth()) {
				b = true;
			}
		}
		return b;
	}
	
	public final PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if(getPropertyChangeSupport().hasListeners(propertyName)) getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
	}

	public final void addPropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(listener);
	}

	public final void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(listener);
	}

	public final void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
	}
}
