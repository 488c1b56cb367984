/*
 * Tests NMEA sentence handling: the printed output of the three message classes' main methods,
 * NmeaMessage.parse filling a BasicGpsInformation, unit and hemisphere conversion, and null for
 * truncated or unhandled sentences. GGA and GSA are also used by NmeaMessageProcessorTest.
 */
package com.telvovan.gps.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvovan.gps.BasicGpsInformation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.Test;

public class NmeaMessageTest {
    /**
     * Time 08:15:30.250, 48 degrees 7.038 minutes N, 11 degrees 31 minutes E, fix quality 1, 8
     * satellites, HDOP 0.9, altitude 545.4 in M.
     */
    static final String GGA = "$GPGGA,081530.250,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*5C";
    /**
     * After the satellite list come PDOP 2.5, HDOP 1.3 and VDOP 2.1.
     */
    static final String GSA = "$GPGSA,A,3,04,05,09,12,24,,,,,,,,2.5,1.3,2.1*39";

    @Test
    public void theMainsParseAndPrintTheirSentences() throws Exception {
        // System.out is swapped to capture what the mains print and restored in finally so later
        // output goes to the console again.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            GpggaMessage.main(new String[0]);
            GpgsaMessage.main(new String[0]);
            GprmcMessage.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String text = out.toString("UTF-8");
        assertFalse(text, text.contains("Exception"));
        assertTrue(text, text.contains("Loc:  39.08712833333333, -84.36001666666667"));
        assertTrue(text, text.contains("PDOP: 2.8"));
        // The RMC instant is fixed in UTC but formatted with SimpleDateFormat's default time zone,
        // so the expected text matches only if the printed time uses that zone too.
        long rmcTime = ZonedDateTime.of(2012, 7, 11, 21, 1, 42, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        assertTrue(text, text.contains("Time:    " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.").format(new Date(rmcTime))));
    }

    @Test
    public void ggaFillsTimePositionAltitudeAndSatellites() {
        BasicGpsInformation info = new BasicGpsInformation();
        NmeaMessage.parse(GGA).update(info);
        assertTrue(info.isFixAvailable());
        // The milliseconds are the current instant's.
        assertEquals((8 * 60 + 15) * 60 + 30, info.getTime() % 86400000L / 1000);
        assertEquals(48 + 7.038 / 60, info.getLatitude(), 1e-9);
        assertEquals(11 + 31.0 / 60, info.getLongitude(), 1e-9);
        assertEquals(545.4, info.getAltitude(), 1e-9);
        assertEquals(8, info.getSatelliteCount());
        assertEquals(0.9, info.getHdop(), 1e-9);
        // A GGA sentence carries no PDOP, so it stays unavailable until a GSA supplies one.
        assertFalse(info.isPdopAvailable());
    }

    @Test
    public void altitudeInFeetIsConvertedToMeters() {
        // The altitude field is 1000 with unit f: 1000 x 0.3048 gives 304.8 m.
        GpggaMessage m = new GpggaMessage("$GPGGA,081530.000,4807.0380,N,01131.0000,E,1,08,0.9,1000,f,46.9,M,,*5F");
        assertEquals(304.8, m.getAlt(), 1e-9);
    }

    @Test
    public void rmcGivesDateTimeSouthWestSpeedInMetersPerSecondAndHeading() {
        GprmcMessage m = new GprmcMessage("$GPRMC,123519.500,A,4807.0380,S,01131.0000,W,022.4,084.4,230326,003.1,W*77");
        // The date field is ddmmyy; dividing by 1000 and multiplying back drops the .500 s before
        // comparing whole seconds.
        assertEquals(ZonedDateTime.of(2026, 3, 23, 12, 35, 19, 0, ZoneOffset.UTC).toInstant().toEpochMilli(), m.getTime() / 1000 * 1000);
        assertTrue(m.isFixValid());
        // S and W hemispheres make latitude and longitude negative.
        assertEquals(-(48 + 7.038 / 60), m.getLatitude(), 1e-9);
        assertEquals(-(11 + 31.0 / 60), m.getLongitude(), 1e-9);
        // The 22.4 knots become about 11.52 m/s at 0.514444444 m/s per knot.
        assertEquals(22.4 * 0.514444444, m.getSpeed(), 1e-9);
        assertEquals(84.4, m.getHeading(), 1e-9);
    }

    @Test
    public void noFixWithEmptyFieldsKeepsTheTimeButNoPosition() {
        BasicGpsInformation info = new BasicGpsInformation();
        // Fix quality 0 with empty position fields: the time is still taken, but position and
        // altitude stay unavailable.
        NmeaMessage.parse("$GPGGA,081531.000,,,,,0,00,99.99,,,,,,*58").update(info);
        assertFalse(info.isFixAvailable());
        assertTrue(info.isTimeAvailable());
        assertFalse(info.isLatitudeAvailable());
        assertFalse(info.isAltitudeAvailable());
    }

    @Test
    public void brokenOrOtherSentencesAreDropped() {
        // Truncated GGA and RMC sentences give null, as does a VTG sentence, a type parse does not
        // handle.
        assertNull(NmeaMessage.parse("$GPGGA,0815"));
        assertNull(NmeaMessage.parse("$GPRMC,123519.500,A,4807.0380,S"));
        assertNull(NmeaMessage.parse("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48"));
    }
}
