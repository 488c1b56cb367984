package com.telvovan.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FrequencyTest {

    @Test
    public void parsesNumberAndUnit() {
        assertEquals(200000L, Frequency.parse("200 kHz").getValue());
        assertEquals(1000000000L, Frequency.parse("1 GHz").getValue());
        assertEquals(462470000L, Frequency.parse("462.47 MHz").getValue());
        assertEquals(7737L, Frequency.parse("7737").getValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnUnknownUnit() {
        Frequency.parse("5 parsecs");
    }

    @Test
    public void textOutputParsesBack() {
        for (long hz : new long[] { 300000000L, 1000000000L, 100000L, 462470000L, 880123456L, 999L }) {
            assertEquals(hz, Frequency.parse(new Frequency(hz).toString()).getValue());
            assertEquals(hz, Frequency.parse(Frequency.Unit.toBestString(hz, true)).getValue());
        }
        assertEquals("462.47 MHz", new Frequency(462470000L).toString());
    }

    @Test
    public void unitsRunFromHzToGHzAndTheBestUnitIsTheLargestNotAboveTheValue() {
        assertArrayEquals(new Frequency.Unit[] { Frequency.Unit.HZ, Frequency.Unit.KHZ, Frequency.Unit.MHZ, Frequency.Unit.GHZ },
                Frequency.Unit.values());
        assertEquals(Frequency.Unit.MHZ, Frequency.Unit.getBestUnit(999999999L));
        assertEquals(Frequency.Unit.GHZ, Frequency.Unit.getBestUnit(6000000000L));
        assertEquals(Frequency.Unit.HZ, Frequency.Unit.getBestUnit(-500L));
        assertEquals(Frequency.Unit.KHZ, Frequency.Unit.getBestUnit(-50000L));
    }

    @Test
    public void magnitudeStringsAreNumbersOfTheUnit() {
        // The configuration dialogs read this back with Double.parseDouble times the magnitude.
        String s = Frequency.Unit.MHZ.toFrequencyMagnitudeString(2400000000L);
        assertEquals(2400000000L, (long) (Double.parseDouble(s) * Frequency.Unit.MHZ.getMagnitude()));
        assertEquals("4.0123", Frequency.Unit.MHZ.toFrequencyMagnitudeString(4012345L, 4));
        assertEquals("1.5000 MHz", Frequency.Unit.toBestString(1500000L, 4, true));
        assertEquals("751", Frequency.Unit.toBestString(751000000L, false));
    }
}
