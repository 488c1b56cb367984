/*
 * Runs RushUartClient three ways. Against a RushDevice over a loopback socket, it sets parameters
 * and reads them back, grabs IQ and measures its tone, and has a write refused. Against an input
 * stream that always throws, the command must fail rather than time out. Under a German default
 * locale, values with fractions must survive the round trip.
 */
package com.telvovan.sa.rush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.CommandTimeoutException;
import com.telvovan.stubs.rush.RushDevice;
import com.telvovan.tech.rf.IQBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Locale;

import org.junit.Test;

/**
 * The caller supplies the byte streams (here a socket to the stand-in RUSH device) and drives the
 * client: connect, tune, gains and clock, grab IQ.
 */
public class RushUartClientTest {

    @Test(timeout = 60000)
    public void drivesDeviceOverSocketStreams() throws Exception {
        // Port 0 lets the device pick a free port.
        RushDevice device = RushDevice.start(0);
        Socket socket = new Socket("127.0.0.1", device.getPort());
        RushUartClient rush = new RushUartClient();
        try {
            rush.connect(socket.getInputStream(), socket.getOutputStream());
            rush.setCenterFrequency(915000000L);
            rush.setSampleRate(10000000L);
            rush.setRfGain(20.5f);
            rush.setBasebandGain(12);
            // The same boolean is passed to getClockRate below, and isInternalClock must then be
            // true.
            rush.setClockRate(true, 10000000);
            assertEquals(915000000L, rush.getCenterFrequency());
            assertEquals(10000000L, rush.getSampleRate());
            // The gain is compared with a 0.01 tolerance because it comes back as a float.
            assertEquals(20.5f, rush.getRfGain(), 0.01f);
            assertEquals(10000000, rush.getClockRate(true));
            assertTrue(rush.isInternalClock());

            // The device's tone at 915.5 MHz sits 0.5 MHz above the LO: 0.05 cycles per sample.
            short[] iq = rush.grabIQ().getIq();
            // Samples are interleaved I,Q pairs, so BLOCK_SIZE complex samples give twice as many
            // shorts.
            assertEquals(2 * RushUartClient.BLOCK_SIZE, iq.length);
            double re = 0, im = 0;
            // Sums x[n] times the conjugate of x[n-1]: the real part is I_n*I_{n-1} + Q_n*Q_{n-1},
            // the imaginary part Q_n*I_{n-1} - I_n*Q_{n-1}. The angle of that sum is the mean
            // phase step per sample. The casts make each product a double.
            for (int n = 1; n < iq.length / 2; n++) {
                re += iq[2 * n] * (double) iq[2 * n - 2] + iq[2 * n + 1] * (double) iq[2 * n - 1];
                im += iq[2 * n + 1] * (double) iq[2 * n - 2] - iq[2 * n] * (double) iq[2 * n - 1];
            }
            // Dividing the angle by 2*pi gives cycles per sample; 0.005 cycles is 50 kHz at 10
            // MHz.
            assertEquals(0.05, Math.atan2(im, re) / (2 * Math.PI), 0.005);

            try {
                // The device refuses a name it does not know, and the client must raise
                // CommandFailedException for it.
                rush.writeValue("no such", "1");
                fail("NCK must fail the write");
            } catch (CommandFailedException expected) {
            }
        } finally {
            rush.disconnect();
            socket.close();
            device.close();
        }
    }

    @Test(timeout = 20000)
    public void commandFailsAtOnceWhenTheUartInputBreaks() throws Exception {
        // Every read throws, as when the UART goes away.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("UART gone");
            }
        };
        RushUartClient rush = new RushUartClient();
        // Written bytes go to a memory buffer that nothing reads.
        rush.connect(broken, new ByteArrayOutputStream());
        try {
            // The write must end with CommandFailedException; a CommandTimeoutException means the
            // client waited for a reply that could never arrive.
            rush.writeValue("lo rx", "915.000");
            fail("a write with no input must fail");
        } catch (CommandTimeoutException e) {
            fail("the write waited for input that cannot come");
        } catch (CommandFailedException expected) {
        } finally {
            rush.disconnect();
        }
    }

    @Test(timeout = 60000)
    public void tunesUnderALocaleWithADecimalComma() throws Exception {
        Locale saved = Locale.getDefault();
        RushDevice device = RushDevice.start(0);
        Socket socket = new Socket("127.0.0.1", device.getPort());
        RushUartClient rush = new RushUartClient();
        try {
            // Under this locale the default decimal separator is a comma (20.5 is written "20,5").
            // The locale is set before connect, so every command in this test is sent while it is
            // in effect.
            Locale.setDefault(Locale.GERMANY);
            rush.connect(socket.getInputStream(), socket.getOutputStream());
            rush.setCenterFrequency(915000000L);
            rush.setRfGain(20.5f);
            rush.setClockRate(true, 10000000);
            assertEquals(915000000L, rush.getCenterFrequency());
            assertEquals(20.5f, rush.getRfGain(), 0.01f);
            assertEquals(10000000, rush.getClockRate(true));
        } finally {
            // The old locale is restored in finally so other tests format numbers as before.
            Locale.setDefault(saved);
            rush.disconnect();
            socket.close();
            device.close();
        }
    }
}
