package com.telvovan.mobile.tech;

import java.util.ArrayList;
import java.util.List;

//! A set of technologies.
/*!
 * Containing all the technologies in the set.
 * techs - Technologies in the set
 * lowFreq - The lowest frequency defined by the technologies
 * highFreq - The highest frequency defined by the technologies
 */
public class TechnologySet {
    
    //! List of technologies in this set.
    protected List<Technology<? extends Channel>> techs;

    //! The minimum channel frequency of the technologies.
    protected long lowFreq;
    
    //! The maximum channel frequency of the technologies.
    protected long highFreq;
    
    //! Constructor
    public TechnologySet() {
        techs = new ArrayList<Technology<? extends Channel>>();
        // Bounds start inverted so that the first technology added sets both of them. An empty set
        // keeps the lower bound above the upper bound.
        lowFreq = Long.MAX_VALUE;
        highFreq = Long.MIN_VALUE;
    }
    
    //! Remove all channels that are out of the provided range.
    public void filterOutChannels(long minFreq, long maxFreq) {
        for(Technology<? extends Channel> t : techs) {
            // The set's bounds are not narrowed afterwards, and technologies left with no channels
            // stay in the list.
            t.filterOutChannels(minFreq, maxFreq);
        }
    }
    
    //! Returns the technologies in this set.
    public Technology<Channel>[] getTechnologyList() {
        // The raw-typed array gives an unchecked conversion. The technologies in it are the ones
        // held here.
        return techs.toArray(new Technology[0]);
    }
    
    //! Returns the lower bound of this set.
    public long getLowerBound() {
        return lowFreq;
    }
    
    //! Returns the upper bound of this set.
    public long getUpperBound() {
        return highFreq;
    }
    
    //! Checks if parameters are within the bounds of this set.
    public boolean isInBounds(long center, long rate) {
        // Same inclusive center ± rate/2 overlap test as in Technology.
        return((getUpperBound() >= center - rate/2) && 
               (getLowerBound() <= rate/2 + center));
    }
    
    //! Adds a technology with bands to the set and widens its bounds.
    public void add(Technology<? extends Channel> tech) {
        // Each getBands call builds a new array. A technology with no non-empty sets is dropped,
        // and its bounds are read only once, at this point.
        if(tech != null && tech.getBands() != null && tech.getBands().length != 0) {
            // Update the lower bound of the set.
            if(tech.getLowerBound() < lowFreq) {
                lowFreq = tech.getLowerBound();
            }
            
            // Update the upper bound of the set.
            if(tech.getUpperBound() > highFreq) {
                highFreq = tech.getUpperBound();
            }
            
            techs.add(tech);
        }
    }
    
    //! Returns the set of channels within the parameterized range.
    public List<Channel> getChannelsInBounds(long center, long rate) {
        // Create the return list.
        List<Channel> channels = new ArrayList<Channel>();
        
        // Return the channels inside the set.
        if(this.isInBounds(center, rate)) {
            // Check each technology for inclusion.
            for(Technology<? extends Channel> tech : techs) {
                // The outer check only skips work early; each technology still applies its own
                // bounds test.
                channels.addAll(tech.getChannelsInBounds(center, rate));
            }
        }
        
        return channels;
    }
}
