/*
 * Passes a fixed block through the local DC offset removal of three clients and checks that the
 * result is clamped to the short range. A second test checks that a channel never configured
 * reports local DC offset as off.
 */
package com.telvovan.srfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telvovan.srfs.client.source.data.iq.IQSourceDataClient;
import com.telvovan.tech.rf.IQBlock;

import org.junit.Test;

/** The clients' local DC offset removal. */
public class LocalDcOffsetTest {

    /** I samples whose mean is -7500: removing it takes the first past the 16-bit range. */
    static IQSourceDataClient dataClient() {
        // grabIQ is overridden, so nothing connects and the null constructor argument is never
        // used here.
        return new IQSourceDataClient(null) {
            @Override
            public IQBlock grabIQ(int blockSize) {
                return new IQBlock(new short[] {30000, 0, -20000, 0, -20000, 0, -20000, 0}, "A1");
            }
        };
    }

    @Test
    public void dcOffsetRemovalSaturatesAtTheSampleRange() throws Exception {
        // The client never connects: its data client field is replaced before grabIQ is called.
        SimpleSrfsClient srfs = new SimpleSrfsClient("127.0.0.1", 0);
        srfs.setLocalDcOffsetEnabled(true);
        srfs.iqDataClient = dataClient();
        // Subtracting the -7500 mean gives 30000 + 7500 = 37500. It must be clamped to 32767, not
        // wrapped to 37500 - 65536 = -28036.
        assertEquals(Short.MAX_VALUE, srfs.grabIQ(4).getIq()[0]);

        SimpleMaveriqClient maveriq = new SimpleMaveriqClient("127.0.0.1", 0);
        // The inner IQGrabTask is called directly, on the test's own thread.
        assertEquals(Short.MAX_VALUE, maveriq.new IQGrabTask(dataClient(), 4, true).call().getIq()[0]);

        SimpleQuadratiqClient quadratiq = new SimpleQuadratiqClient("127.0.0.1", 0);
        short[] iq = quadratiq.new IQGrabTask(dataClient(), 4, true).call().getIq();
        assertEquals(Short.MAX_VALUE, iq[0]);
        // -20000 + 7500 = -12500 is within range, so clamping leaves it unchanged.
        assertEquals(-12500, iq[2]);
    }

    @Test
    public void localDcOffsetOfAChannelNotYetSetIsOff() {
        // Both clients are new, and channel "A1" has had no setting made.
        assertFalse(new SimpleMaveriqClient("127.0.0.1", 0).isLocalDcOffsetEnabled("A1"));
        assertFalse(new SimpleQuadratiqClient("127.0.0.1", 0).isLocalDcOffsetEnabled("A1"));
    }
}
