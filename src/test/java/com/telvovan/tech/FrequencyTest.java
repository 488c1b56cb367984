package com.telvovan.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FrequencyTest {

    @Test
    public void textOutputParsesBackAndAnUnknownUnitIsRefused() {
        // The center frequency dialog shows toBestString and sets what parse reads from the entry.
        for (long hz : new long[] { 462470000L, 880123456L, 999L }) {
            assertEquals(hz, Frequency.parse(Frequency.Unit.toBestString(hz, true)).getValue());
        }
        try {
            Frequency.parse("5 parsecs");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
