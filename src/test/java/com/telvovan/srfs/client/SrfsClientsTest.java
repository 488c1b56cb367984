/*
 * Each test starts an SrfsServer on a free port, drives one client type against it and checks the
 * result through the server's stored settings (radio.get), the metadata of the IQ blocks, the tone
 * found in the samples, GPS data, failures across two radios, FFT output, a stopped sweep and the
 * listing printed by main. grab and toneOffset are shared by the IQ tests.
 */
package com.telvovan.srfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvovan.gps.GpsInformation;
import com.telvovan.io.CommandFailedException;
import com.telvovan.srfs.client.old.BasicFFTSRFSTask;
import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.signal.SignalSource;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient.PreselectFilter;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;
import com.telvovan.srfs.client.source.signal.matchstiq.multi.MultiMatchstiqClient;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxConfig;
import com.telvovan.srfs.util.BasicSweepTask;
import com.telvovan.stubs.radio.SrfsServer;
import com.telvovan.tech.rf.IQBlock;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SRFS client library against the stand-in radio. */
public class SrfsClientsTest {

    SrfsServer radio;
    int port;

    @Before
    public void startRadio() throws Exception {
        // The server picks a free port, read back into port for the clients.
        radio = SrfsServer.start(0);
        port = radio.getPort();
    }

    @After
    public void stopRadio() {
        // Each test gets a fresh server, closed here after the test.
        radio.close();
    }

    /** The first polled block with a configuration (the client looks its config_id up). */
    static IQBlock grab(SrfsClient client) throws Exception {
        // Up to 20 grabs, skipping null blocks and blocks whose configuration is not yet known; if
        // none qualifies, an AssertionError is thrown.
        for (int i = 0; i < 20; i++) {
            IQBlock block = client.grabIQ();
            if (block != null && block.isConfigurationAvailable()) return block;
        }
        throw new AssertionError("no IQ");
    }

    /** Frequency of the strongest tone in the block, from the mean phase step between samples. */
    static double toneOffset(IQBlock b) {
        short[] s = b.getIq();
        double re = 0, im = 0;
        // k steps over interleaved I,Q pairs, and k + 3 < length keeps the next pair in range.
        // Each term is the current sample times the conjugate of the previous one.
        for (int k = 0; k + 3 < s.length; k += 2) {
            re += s[k + 2] * s[k] + s[k + 3] * s[k + 1];
            im += s[k + 3] * s[k] - s[k + 2] * s[k + 1];
        }
        // The angle divided by 2*pi is cycles per sample, and multiplying by the sample rate gives
        // Hz; at 5 MHz, 0.05 cycles per sample is 250 kHz. The result lies between minus and plus
        // half the sample rate.
        return Math.atan2(im, re) / (2 * Math.PI) * b.getSampleRate();
    }

    @Test
    public void simpleSrfsClientTunesGrabsIqAndReadsGps() throws Exception {
        SimpleSrfsClient client = new SimpleSrfsClient("127.0.0.1", port);
        client.connect();
        try {
            // radio.get then reads the value the server stored, as a string.
            client.setCenterFrequency(1000250000L);
            client.setSampleRate(5000000L);
            assertEquals("1000250000", radio.get("MATCHSTIQ-RX", "frequency"));
            IQBlock block = grab(client);
            assertEquals(1000250000L, block.getCenterFrequency());
            assertEquals(5000000L, block.getSampleRate());
            // The tone's offset from the centre is expected to be TONE_HZ minus the centre, within
            // 20 kHz. To be measured without aliasing, it must lie within half the 5 MHz rate.
            assertEquals(SrfsServer.TONE_HZ - 1000250000L, toneOffset(block), 20000);
            GpsInformation gps = null;
            // Polls for up to 5 s; the sleep sits in the loop's update clause, so it follows each
            // read.
            for (int i = 0; i < 50 && (gps == null || !gps.isFixAvailable()); i++, Thread.sleep(100)) {
                gps = client.getLastGpsInformation();
            }
            assertEquals(39.0871, gps.getLatitude(), 1e-3);
            assertEquals(-84.3602, gps.getLongitude(), 1e-3);
        } finally {
            client.close();
        }
    }

    @Test
    public void simpleMatchstiqClientWritesAndReadsItsConfiguration() throws Exception {
        SimpleMatchstiqClient client = new SimpleMatchstiqClient("127.0.0.1", port);
        client.connect();
        try {
            // Reads the current configuration, changes three fields and writes it back.
            MatchstiqRxConfig config = client.getConfiguration();
            config.setCenterFrequency(900000000L);
            // The gain is raised from its current value, so reading it back shows a real change.
            config.setRxvga2Gain(config.getRxvga2Gain() + 3);
            config.setPreselectFilter(PreselectFilter.PRESELECT_625_1080);
            client.setConfiguration(config);
            // The server stores the preselect filter as the text "625-1080".
            assertEquals("625-1080", radio.get("MATCHSTIQ-RX", "preselect"));
            MatchstiqRxConfig read = client.getConfiguration();
            assertEquals(PreselectFilter.PRESELECT_625_1080, read.getPreselectFilter());
            assertEquals(config.getRxvga2Gain(), read.getRxvga2Gain());
            // The centre frequency must also reach the IQ stream, not only the stored
            // configuration.
            assertEquals(900000000L, grab(client).getCenterFrequency());
            assertTrue(client.isGpsFixAcquired());
        } finally {
            client.close();
        }
    }

    @Test
    public void simpleSidekiqClientSetsGainAndBandwidth() throws Exception {
        SimpleSidekiqClient client = new SimpleSidekiqClient("127.0.0.1", port);
        client.connect();
        try {
            client.setRxGain(55);
            client.setBandwidth(4000000L);
            SidekiqRxConfig config = client.getConfiguration();
            assertEquals(55, config.getRxGain());
            assertEquals(4000000L, config.getBandwidth());
            // The bandwidth appears both in the configuration and in the grabbed block.
            assertEquals(4000000L, grab(client).getBandwidth());
        } finally {
            client.close();
        }
    }

    @Test
    public void simpleMaveriqClientTunesOneChipAndGrabsEveryChannel() throws Exception {
        SimpleMaveriqClient client = new SimpleMaveriqClient("127.0.0.1", port);
        client.connect();
        try {
            // Tuning chip "B" is stored under the server key "B2" and shows in block 2, while
            // block 0 keeps 1000000000.
            client.setCenterFrequency(1000500000L, "B");
            // The gain is set on channel "A1" and read back through getConfiguration.
            client.setRxGain(20, "A1");
            assertEquals("1000500000", radio.get("MAVERIQ-RX", "B2:frequency"));
            assertEquals(20, client.getConfiguration().getRxGain());
            IQBlock[] blocks = client.grabIQ(256).getBlocks();
            // A multi-channel grab returns four blocks.
            assertEquals(4, blocks.length);
            assertEquals(1000000000L, blocks[0].getCenterFrequency());
            assertEquals(1000500000L, blocks[2].getCenterFrequency());
        } finally {
            client.close();
        }
    }

    @Test
    public void simpleQuadratiqClientTunesAndReadsGpsFix() throws Exception {
        SimpleQuadratiqClient client = new SimpleQuadratiqClient("127.0.0.1", port);
        client.connect();
        try {
            // The rate is set on chip "A"; both the configuration and block 1 must report it.
            client.setSampleRate(6250000L, "A");
            assertEquals(6250000L, client.getConfiguration().getSampleRate());
            assertEquals(6250000L, client.grabIQ(256).getBlocks()[1].getSampleRate());
            client.setPreselectFilter(QuadratiqRxCommandClient.PreselectFilter.PRESELECT_70_160, "A1");
            // The server stores the channel's preselect filter under "A1:preselect".
            assertEquals("70-160", radio.get("QUADRATIQ-RX", "A1:preselect"));
            assertTrue(client.isGpsFixAcquired());
        } finally {
            client.close();
        }
    }

    @Test
    public void multiMatchstiqClientDrivesTwoRadios() throws Exception {
        SrfsServer second = SrfsServer.start(0);
        // One SimpleMatchstiqClient per server, joined by the multi client.
        MultiMatchstiqClient multi = new MultiMatchstiqClient(new SimpleMatchstiqClient("127.0.0.1", port),
                new SimpleMatchstiqClient("127.0.0.1", second.getPort()));
        multi.connect();
        try {
            multi.setCenterFrequency(950000000L);
            multi.setRxVga1Gain(40);
            // The second server must have received the gain as well.
            assertEquals("40", second.get("MATCHSTIQ-RX", "rxvga1_gain"));
            IQBlock[] blocks = multi.grabIQ().getBlocks();
            assertEquals(950000000L, blocks[0].getCenterFrequency());
            assertEquals(950000000L, blocks[1].getCenterFrequency());
        } finally {
            multi.close();
            second.close();
        }
    }

    @Test
    public void multiMatchstiqClientReportsAFailureOfALaterRadio() throws Exception {
        SrfsServer second = SrfsServer.start(0);
        MultiMatchstiqClient multi = new MultiMatchstiqClient(new SimpleMatchstiqClient("127.0.0.1", port),
                new SimpleMatchstiqClient("127.0.0.1", second.getPort()));
        multi.connect();
        // A separate command client on the second server removes that server's signal sources.
        SRFSCommandClient other = new SRFSCommandClient("127.0.0.1", second.getPort());
        other.connect();
        try {
            // the second radio's signal block goes away, so its client's commands fail
            for (SignalSource s : other.getSignalSources()) other.unsubscribe(s);
            try {
                multi.setRxVga1Gain(40);
                fail("second radio's failure not reported");
            } catch (CommandFailedException expected) {
            }
            // The first radio still took the gain, so the multi client applied it there before
            // reporting the second radio's failure.
            assertEquals("40", radio.get("MATCHSTIQ-RX", "rxvga1_gain"));
            try {
                multi.setCenterFrequency(950000000L);
                fail("second radio's failure not reported");
            } catch (CommandFailedException expected) {
            }
        } finally {
            other.close();
            multi.close();
            second.close();
        }
    }

    @Test
    public void basicFftSrfsTaskStreamsServerFfts() throws Exception {
        // With capacity 1, offer drops new frames while one waits, so each poll gets the oldest
        // frame not yet taken.
        BlockingQueue<float[]> frames = new ArrayBlockingQueue<float[]>(1);
        BasicFFTSRFSTask task = new BasicFFTSRFSTask("127.0.0.1", port);
        task.setDefaultSignalSourceName("MATCHSTIQ-RX");
        // The handler stores a clone, so the queued frame does not change if the array passed in
        // is written again.
        task.setFFTHandler((center, rate, fft) -> frames.offer(fft.clone()));
        task.start();
        try {
            task.waitForSignalSource(5000);
            task.getController().setFftSize(256);
            float[] fft = frames.poll(5, TimeUnit.SECONDS);
            // Frames already queued may still have the old size; the queue is cleared and up to 20
            // fresh frames are taken until one has 256 bins.
            for (int i = 0; i < 20 && fft != null && fft.length != 256; i++) {
                frames.clear();
                fft = frames.poll(5, TimeUnit.SECONDS);
            }
            assertEquals(256, fft.length);
            int peak = 0;
            // 0.1 of the span is 0.1 * 256 = 25.6 bins, about 26 bins right of the middle bin 128,
            // so the peak is expected at 154 plus or minus 1.
            for (int i = 0; i < fft.length; i++) if (fft[i] > fft[peak]) peak = i;
            // 1 GHz centre, 10 MHz rate: the tone 1 MHz above lies 0.1 of the span right of the middle
            assertEquals(128 + 26, peak, 1);
        } finally {
            task.stop();
        }
    }

    @Test(timeout = 60000)
    public void basicFftSrfsTaskReportsASignalSourceItCannotFind() throws Exception {
        BasicFFTSRFSTask task = new BasicFFTSRFSTask("127.0.0.1", port);
        task.setDefaultSignalSourceName("SIDEKIQ-TX");
        // With FFT off, the task only looks up its signal source.
        task.setFftEnabled(false);
        task.start();
        long began = System.currentTimeMillis();
        try {
            // The wait allows 30 s but must end in TimeoutException within 10 s.
            task.waitForSignalSource(30000);
            fail("no such signal source");
        } catch (TimeoutException expected) {
            // the waiter is woken once the radio's sources have been looked at
            assertTrue(System.currentTimeMillis() - began < 10000);
        } finally {
            task.stop();
        }
    }

    @Test(timeout = 30000)
    public void basicSweepTaskStoppedAtOnceDoesNotSweep() throws Exception {
        SRFSCommandClient setup = new SRFSCommandClient("127.0.0.1", port);
        setup.connect();
        try {
            SignalSource rx = null;
            for (DataSource source : setup.getSources()) {
                // rx is set only if the server lists a source named MATCHSTIQ-RX; subscribe's
                // result is cast to SignalSource.
                if (source.getName().equals("MATCHSTIQ-RX")) rx = (SignalSource) setup.subscribe(source);
            }
            // The frequency before the sweep is the value it must still have afterwards.
            String before = radio.get("MATCHSTIQ-RX", "frequency");
            BasicSweepTask sweep = new BasicSweepTask(rx);
            sweep.setDwellTime(10);
            sweep.start();
            // Stopping right after start must prevent any retune.
            sweep.stop();
            // Leaves 1 s for a retune to reach the radio, if one was sent.
            Thread.sleep(1000);
            assertTrue(!sweep.isRunning());
            assertEquals(before, radio.get("MATCHSTIQ-RX", "frequency"));
        } finally {
            setup.close();
        }
    }

    @Test
    public void srfsCommandClientMainPrintsSubscribedSources() throws Exception {
        SRFSCommandClient setup = new SRFSCommandClient("127.0.0.1", port);
        setup.connect();
        for (DataSource source : setup.getSources()) {
            // Subscribing two sources gives main entries to print.
            if (source.getName().equals("MATCHSTIQ-RX") || source.getName().equals("FFT")) setup.subscribe(source);
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main takes the server's address and port from these properties, which are cleared again
        // in finally.
        System.setProperty("address", "127.0.0.1");
        System.setProperty("port", "" + port);
        try {
            System.setOut(new PrintStream(out, true));
            SRFSCommandClient.main(new String[0]);
        } finally {
            System.setOut(stdout);
            System.clearProperty("address");
            System.clearProperty("port");
            setup.close();
        }
        String printed = out.toString();
        // (?s) lets . match newlines, so each pattern may match anywhere in the output: a
        // MATCHSTIQ-RX entry with a number, "=", text, "@" and text, and an FFT entry with a
        // number followed by "--> none".
        assertTrue(printed, printed.matches("(?s).*MATCHSTIQ-RX:\\d+ = \\S.* @ \\S.*"));
        assertTrue(printed, printed.matches("(?s).*FFT:\\d+ --> none.*"));
    }
}
