/*
 * Forwards each IQ callback to a list of handlers, in the order they were added. Multi-source
 * calls pass unchanged to handlers that are themselves MultiSourceIQHandler; plain IQHandlers
 * instead get only source 0: the first sample array, the first frequency and rate, or the first
 * block. Single-source callbacks go to every handler as they are.
 */
package com.telvovan.tech.rf;

import java.util.ArrayList;
import java.util.List;

public class MultiIQHandler implements MultiSourceIQHandler {
    protected List<IQHandler> handlers = new ArrayList<IQHandler>();

    public MultiIQHandler() {
        //NOP
    }

    public MultiIQHandler(IQHandler... handlers) {
        for (IQHandler h : handlers)
            this.handlers.add(h);
    }

    /**
     * Returns the internal list itself, so handlers added or removed through it affect later
     * callbacks.
     */
    public List<IQHandler> getHandlers() {
        return handlers;
    }

    @Override
    public void setIq(short[] iq) {
        for (IQHandler h : handlers) {
            h.setIq(iq);
        }
    }

    @Override
    public void handleIqEnded() {
        for (IQHandler h : handlers) {
            h.handleIqEnded();
        }
    }

    @Override
    public void setConfiguration(long centerFrequency, long sampleRate) {
        for (IQHandler h : handlers) {
            h.setConfiguration(centerFrequency, sampleRate);
        }
    }

    @Override
    public void setIq(IQBlock iqBlock) {
        for (IQHandler h : handlers) {
            h.setIq(iqBlock);
        }
    }

    @Override
    public void setIq(short[][] iq) {
        // An empty iq array throws ArrayIndexOutOfBoundsException once any plain handler is
        // reached; handlers earlier in the list will already have been called.
        for (IQHandler h : handlers) {
            if (h instanceof MultiSourceIQHandler)
                ((MultiSourceIQHandler) h).setIq(iq);
            else
                h.setIq(iq[0]);
        }
    }

    @Override
    public void setIq(long[] centerFrequencies, long[] sampleRates, short[][] iq) {
        for (IQHandler h : handlers) {
            if (h instanceof MultiSourceIQHandler) {
                ((MultiSourceIQHandler) h).setConfiguration(centerFrequencies, sampleRates);
                ((MultiSourceIQHandler) h).setIq(iq);
            } else {
                // Configuration is sent before samples so the plain handler holds the settings
                // matching iq[0] when it receives them.
                h.setConfiguration(centerFrequencies[0], sampleRates[0]);
                h.setIq(iq[0]);
            }
        }
    }

    @Override
    public void setIq(MultiIQBlock multiIqBlock) {
        for (IQHandler h : handlers) {
            if (h instanceof MultiSourceIQHandler) {
                ((MultiSourceIQHandler) h).setIq(multiIqBlock);
            } else {
                // The first member block is passed rather than the group, so a plain handler sees
                // an ordinary block with its own configuration.
                h.setIq(multiIqBlock.getBlocks()[0]);
            }
        }
    }

    @Override
    public void setConfiguration(long[] centerFrequencies, long[] sampleRates) {
        for (IQHandler h : handlers) {
            // Arrays are indexed by source; plain handlers read index 0, so both arrays need at
            // least one entry when any plain handler is present.
            if (h instanceof MultiSourceIQHandler)
                ((MultiSourceIQHandler) h).setConfiguration(centerFrequencies, sampleRates);
            else
                h.setConfiguration(centerFrequencies[0], sampleRates[0]);
        }
    }

    @Override
    public void handleIqEnded(int sourceIndex) {
        for (IQHandler h : handlers) {
            if (h instanceof MultiSourceIQHandler) {
                ((MultiSourceIQHandler) h).handleIqEnded(sourceIndex);
            } else if (sourceIndex == 0) {
                // Plain handlers see only source 0, so they are told IQ ended only for source 0.
                h.handleIqEnded();
            }
        }
    }
}
