/*
 * Checks that every channel of every UMTS band has a centre frequency of exactly its number times
 * 200 kHz.
 */
package com.telvovan.mobile.tech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UMTSTechnologyTest {

    @Test
    public void channelCentersAreTheChannelNumberTimes200kHz() {
        // e.g. channel 10566 is 2113.2 MHz
        for (ChannelSet<Channel> set : new UMTSTechnology().getBands()) {
            // Both channel bounds are included.
            for (int n = set.getLowerChannel(); n <= set.getUpperChannel(); n++) {
                // The L suffix makes the product a long; in int arithmetic, channels above 10737
                // would overflow past 2147483647.
                assertEquals(set + " channel " + n, n * 200000L, set.getChannel(n).getCenterFrequency());
            }
        }
    }
}
