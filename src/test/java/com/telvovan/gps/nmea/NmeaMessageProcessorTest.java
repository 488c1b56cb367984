/*
 * Checks that a started NmeaMessageProcessor merges a GGA and a GSA sentence into one GPS record
 * and hands that same object to every handler. Each handler pushes records into its own blocking
 * queue, nextFix reads them, and the processor is shut down in finally so its thread does not
 * outlive the test.
 */
package com.telvovan.gps.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.telvovan.gps.AsynchronousGpsHandler;
import com.telvovan.gps.GpsInformation;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NmeaMessageProcessorTest {

    @Test(timeout = 20000)
    public void linesBecomeOneCompleteFixForEveryHandler() throws Exception {
        final LinkedBlockingQueue<GpsInformation> first = new LinkedBlockingQueue<GpsInformation>();
        final LinkedBlockingQueue<GpsInformation> second = new LinkedBlockingQueue<GpsInformation>();
        NmeaMessageProcessor processor = new NmeaMessageProcessor();
        processor.addHandler(new AsynchronousGpsHandler() {
            public void handleGps(GpsInformation gpsInfo) { first.add(gpsInfo); }
        });
        processor.addHandler(new AsynchronousGpsHandler() {
            public void handleGps(GpsInformation gpsInfo) { second.add(gpsInfo); }
        });
        processor.start();
        try {
            processor.handleLine(NmeaMessageTest.GGA);
            processor.handleLine(NmeaMessageTest.GSA);
            // The GGA line alone carries HDOP 0.9, so the expected 1.3 shows that the later GSA
            // values went into the same record; 4807.0380 is 48 degrees 7.038 minutes.
            GpsInformation fix = nextFix(first);
            assertNotNull(fix);
            assertEquals(48 + 7.038 / 60, fix.getLatitude(), 1e-9);
            assertEquals(545.4, fix.getAltitude(), 1e-9);
            assertEquals(2.5, fix.getPdop(), 1e-9);
            assertEquals(2.1, fix.getVdop(), 1e-9);
            assertEquals(1.3, fix.getHdop(), 1e-9);
            // assertSame shows both handlers receive one shared instance, not separate records.
            assertSame(fix, nextFix(second));
        } finally {
            processor.shutdown();
        }
    }

    /** Skips the empty records the processor sends while idle. */
    static GpsInformation nextFix(LinkedBlockingQueue<GpsInformation> q) throws InterruptedException {
        GpsInformation info;
        do {
            // poll gives null after 10 s, which ends the loop so the caller's assertNotNull fails
            // instead of waiting for the 20 s test timeout.
            info = q.poll(10, TimeUnit.SECONDS);
        } while (info != null && !info.isFixAvailable());
        return info;
    }
}
