package com.telvovan.mobile.tech;

import java.util.ArrayList;
import java.util.List;

//! Template class definining a technology specification.
/*!
 * Containing all the channel sets that make up the technology.
 * channelSets - Channel sets that define the technology
 * lowFreq - The lowest frequency defined by the technology
 * highFreq - The highest frequency defined by the technology
 */
public abstract class Technology<T extends Channel> {    
    
    //! List of channel sets that define this technology.
    protected List<ChannelSet<T>> channelSets;

    //! The minimum channel frequency of the technology.
    protected long lowFreq;
    
    //! The maximum channel frequency of the technology.
    protected long highFreq;
    
    //! Construct a technology models channel set.
    public Technology() {
        // Bounds start inverted so that the first non-empty set sets both of them. With no sets
        // added, the lower bound stays above the upper bound.
        channelSets = new ArrayList<ChannelSet<T>>();
        lowFreq = Long.MAX_VALUE;
        highFreq = Long.MIN_VALUE;
    }
    
    //! Remove all channels that are out of the provided range.
    public void filterOutChannels(long minFreq, long maxFreq) {
        // Only the channels are filtered. lowFreq and highFreq keep their old values, and sets
        // left empty stay in the list.
        for(ChannelSet<T> cs : channelSets) {
            cs.filterOutChannels(minFreq, maxFreq);
        }
    }
    
    //! Gets subsets of the technology for each band.
    public ChannelSet<Channel>[] getBands() {
        // The raw-typed array gives an unchecked conversion. The array is new on each call, but
        // the sets in it are the ones held here.
        return channelSets.toArray(new ChannelSet[0]);
    }
    
    //! Returns the lower bound of this technology.
    public long getLowerBound() {
        return lowFreq;
    }
    
    //! Returns the upper bound of this technology.
    public long getUpperBound() {
        return highFreq;
    }
    
    //! Adds a non-empty channel set to the technology and widens its bounds.
    public void add(ChannelSet<T> channels) {
        // Null or empty sets are ignored: they do not widen the bounds and never appear in
        // getBands.
        if(channels != null && channels.getChannelCount() > 0) {
            // Update the lower bound of the technology.
            if(channels.getLowerBound() < lowFreq) {
                lowFreq = channels.getLowerBound();
            }
            
            // Update the upper bound of the technology.
            if(channels.getUpperBound() > highFreq) {
                highFreq = channels.getUpperBound();
            }
            
            channelSets.add(channels);
        }
    }
    
    //! Checks if parameters are within this channel set technology bounds.
    public boolean isInBounds(long center, long rate) {
        // Overlap test for the window center ± rate/2, inclusive at both ends. For example, center
        // 900 MHz with rate 20 MHz checks 890-910 MHz. Integer division drops the odd hertz of an
        // odd rate.
        return((getUpperBound() >= center - rate/2) && 
               (getLowerBound() <= rate/2 + center));
    }
    
    //! Returns the set of channels within the parameterized range.
    public List<Channel> getChannelsInBounds(long center, long rate) {
        // Create the return list.
        List<Channel> channels = new ArrayList<Channel>();
        
        // Return the channels inside the technology.
        if(this.isInBounds(center, rate)) {
            // Check each band group for inclusion.
            for(ChannelSet<T> s : channelSets) {
                // Each set applies its own bounds check. Results are joined in set order, so a
                // channel held by two sets is returned twice.
                channels.addAll(s.getChannelsInBounds(center, rate));
            }
        }
        
        return channels;
    }
    
    //! Returns the display name for this technology.
    public String toString() {
        return getName();
    }
    
    //! Returns the user friendly name of this technology.
    abstract public String getName();
    
    //! Returns the type enum for this technology.
    abstract public TechnologyType getType();    
}
