/*
 * Tracks which channels show signal across all the supported technologies. It builds one
 * TechnologySet holding every technology and feeds each FFT window to the channels that set
 * returns for that window. It keeps an ordered list, plus a per-type map, of channels that have
 * turned active. updatePower and clear take the same lock, so a reset never interleaves with an
 * update.
 */
package com.telvovan.mobile.tech;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ChannelPowerManager {
	protected TechnologySet techs = null;
	protected List<Channel> activeChannels = null;
	protected EnumMap<TechnologyType,List<Channel>> activeChannelMap = null;
	
	protected ReentrantLock clearLock = new ReentrantLock();
	
	public ChannelPowerManager() {
		techs = new TechnologySet();
		techs.add(new FRSTechnology());
		techs.add(new ATSCTechnology());
		techs.add(new GSMTechnology());
		techs.add(new CDMA2KTechnology());
		techs.add(new UMTSTechnology());
		techs.add(new WifiTechnology());
		techs.add(new LTETechnology());

		activeChannels = new ArrayList<Channel>();
		activeChannelMap = new EnumMap<TechnologyType, List<Channel>>(TechnologyType.class);
		for(TechnologyType t : TechnologyType.values()) activeChannelMap.put(t, new ArrayList<Channel>());
	}

	/**
	 * Replaces the technologies and both active collections with fresh ones, so channel objects
	 * and lists obtained before this call are no longer tracked.
	 */
	public void rebuild() {
		techs = new TechnologySet();
		techs.add(new FRSTechnology());
		techs.add(new ATSCTechnology());
		techs.add(new GSMTechnology());
		techs.add(new CDMA2KTechnology());
		techs.add(new UMTSTechnology());
		techs.add(new WifiTechnology());
		techs.add(new LTETechnology());
		
		activeChannels = new ArrayList<Channel>();
		activeChannelMap = new EnumMap<TechnologyType, List<Channel>>(TechnologyType.class);
		for(TechnologyType t : TechnologyType.values()) activeChannelMap.put(t, new ArrayList<Channel>());
	}
	
	public void filterOutChannels(long minFreq, long maxFreq) {
		techs.filterOutChannels(minFreq, maxFreq);
	}
	
	public Channel[] findChannelsAround(long frequency) {
		List<Channel> channels = new ArrayList<Channel>();
		
		long width = 1;
		channels = techs.getChannelsInBounds(frequency, width);
		
		return channels.toArray(new Channel[0]);
	}
	
	public TechnologySet getTechnologySet() {
		return techs;
	}
	
	public Technology<Channel>[] getTechnologyList() {
		return this.techs.getTechnologyList();
	}
	
	/**
	 * Sets each listed channel's power to negative infinity before emptying the list and every
	 * per-type list; channels that were never listed keep their last power.
	 */
	public void clear() {
		clearLock.lock();
		try {			
			for(Channel channel : activeChannels) {
				channel.setChannelPower(Float.NEGATIVE_INFINITY);
			}
			activeChannels.clear();
			
			for(TechnologyType t : TechnologyType.values())	activeChannelMap.get(t).clear();
		} finally {
			clearLock.unlock();
	}
	}
	
	/**
	 * Returns the live list itself, which updatePower and clear change while holding clearLock.
	 */
	public List<Channel> getActiveChannels() {
		return activeChannels;
	}
	
	public EnumMap<TechnologyType,List<Channel>> getActiveMap() {
		return activeChannelMap;
	}
	
	public void updatePower(long center, long rate, float[] fft) {
		List<Channel> possible;
		
		clearLock.lock();
		try {
			possible = techs.getChannelsInBounds(center, rate);
			
			if(possible != null) possible.size();
			
			// A channel is added only on an inactive-to-active change and only when no equal
			// channel is already listed; one that falls back below its threshold stays listed
			// until clear.
			for(Channel ch : possible) {
				boolean wasActive = ch.isActive();
				ch.updatePower(center, rate, fft);
				if(wasActive != ch.isActive()) {
					if(ch.isActive()) {
						if(!activeChannels.contains(ch)) {
							activeChannels.add(ch);
							activeChannelMap.get(ch.getTechnologyType()).add(ch);
						}
					}
				}
				ch.isActive();
			}
		} finally {
			clearLock.unlock();
		}
	}
}
