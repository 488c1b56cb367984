/*
 * Named, ordered group of channels of one technology that tracks its lowest and highest edge and
 * channel number as channels are added. Window queries first test the set's span for overlap, then
 * test each channel for full containment.
 */
package com.telvovan.mobile.tech;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChannelSet<T extends Channel> {
	/**
	 * add drops channels whose edges fall outside 300 MHz to 3.8 GHz.
	 */
	public static final long MIN_FREQ = 300000000;
	public static final long MAX_FREQ = 3800000000L;
	
	protected List<T> set;
	protected long lowFreq;
	protected long highFreq;
	protected int lowChannel;
	protected int highChannel;
	protected String name;

	/**
	 * The bounds start inverted, so an empty set's span overlaps no ordinary window in isInBounds.
	 */
	public ChannelSet(String name) {
		this.set = new ArrayList<T>();
		this.lowFreq = Long.MAX_VALUE;
		this.highFreq = Long.MIN_VALUE;
		this.lowChannel = Integer.MAX_VALUE;
		this.highChannel = Integer.MIN_VALUE;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Keeps only channels wholly inside [minFreq, maxFreq]; the tracked edges and channel numbers
	 * keep the values set by add.
	 */
	public void filterOutChannels(long minFreq, long maxFreq) {
		Iterator<T> iterator = set.iterator();
		while(iterator.hasNext()) {
			T ch = iterator.next();
			if(ch.getLowerBound() >= minFreq && ch.getUpperBound() <= maxFreq) {
				// keep
			} else {
				// filter
				iterator.remove();
			}
		}
	}
	
	public String toString() {
		return getName();
	}
	
	public int getChannelCount() {
		return this.set.size();
	}
	
	/**
	 * Linear search that returns the first channel with that number, or null if there is none.
	 */
	public Channel getChannel(int channelNumber) {
		Channel c = null;
		Iterator<T> iterator = set.iterator();
		while(iterator.hasNext()) {
			c = iterator.next();
			if(c.getChannel() == channelNumber) return c;
		}
		return null;
	}

	public long getLowerBound() {
		return this.lowFreq;
	}

	public long getUpperBound() {
		return this.highFreq;
	}

	public int getLowerChannel() {
		return this.lowChannel;
	}

	public int getUpperChannel() {
		return this.highChannel;
	}

	public void add(T ch) {
		if(ch.getLowerBound() >= ChannelSet.MIN_FREQ && ch.getUpperBound() <= ChannelSet.MAX_FREQ) {
			if(ch.getLowerBound() < this.lowFreq) this.lowFreq = ch.getLowerBound();
			if(ch.getUpperBound() > this.highFreq) this.highFreq = ch.getUpperBound();
			if(ch.getChannel() < this.lowChannel) this.lowChannel = ch.getChannel();
			if(ch.getChannel() > this.highChannel) this.highChannel = ch.getChannel();
			
			this.set.add(ch);
		}
	}
	
	public boolean isValidChannel(int channelNumber) {
		boolean b = false;
		Iterator<T> iterator = set.iterator();
		while(iterator.hasNext()) {
			T c = iterator.next();
			if(c.getChannel() == channelNumber) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Tests overlap, not containment: the UHF television set spanning 470–806 MHz overlaps a 20
	 * MHz window centered at 800 MHz.
	 */
	public boolean isInBounds(long center, long rate) {
		return (getUpperBound() >= center - (rate/2) && getLowerBound() <= (rate/2) + center);
	}
	
	public List<T> getChannelsInBounds(long center, long rate) {
		List<T> channels = new ArrayList<T>();
		
		if(isInBounds(center, rate)) {
			Iterator<T> iterator = set.iterator();
			while(iterator.hasNext()) {
				T ch = iterator.next();
				if(ch.isInBounds(center, rate)) {
					channels.add(ch);
				}
			}
		}
		
		return channels;
	}
}
