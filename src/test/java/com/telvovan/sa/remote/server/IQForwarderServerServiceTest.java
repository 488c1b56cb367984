/*
 * Starts the singleton IQForwarderServerService on a free port and connects a BasicFMCGUDataReader
 * to it as a client. The test then pushes the same IQBlock again and again until the reader hands
 * a frame to its handler, and checks that frame's samples equal the pushed ones.
 */
package com.telvovan.sa.remote.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.telvovan.sa.fmcgu.BasicFMCGUDataReader;
import com.telvovan.sa.fmcgu.FMCGUIQHandler;
import com.telvovan.tech.rf.IQBlock;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class IQForwarderServerServiceTest {

    @Test(timeout = 30000)
    public void pushesEachIqBlockToConnectedClientsAsFrames() throws Exception {
        IQForwarderServerService service = IQForwarderServerService.getInstance();
        // Opening and closing a socket on port 0 finds a port that was free at that moment; the
        // service binds it later in start().
        try (ServerSocket s = new ServerSocket(0)) {
            service.setPort(s.getLocalPort());
        }
        service.start();
        final List<short[]> frames = new CopyOnWriteArrayList<short[]>();
        // The app's FMCGU frame reader reads the pushed frames: "EPIQ" and 1024 I,Q pairs.
        BasicFMCGUDataReader reader = new BasicFMCGUDataReader(new FMCGUIQHandler() {
            @Override
            public void handleIQ(short[] iq) {
                frames.add(iq.clone());
            }
        }, "127.0.0.1", service.getPort());
        short[] iq = new short[2 * BasicFMCGUDataReader.FRAME_SIZE];
        for (int i = 0; i < iq.length; i++) {
            // The ramp starts at -20000 and steps by 31, so any reordering changes the array.
            iq[i] = (short) (i * 31 - 20000);
        }
        try {
            reader.start();
            // Blocks pushed before the server has taken the connection go nowhere.
            for (int i = 0; i < 100 && frames.isEmpty(); i++) {
                // Pushes the block every 50 ms, up to 100 times (5 s), so one push falls after the
                // server has accepted the reader.
                service.setIq(new IQBlock(915000000L, 10000000L, iq));
                Thread.sleep(50);
            }
            assertTrue(!frames.isEmpty());
            assertArrayEquals(iq, frames.get(0));
        } finally {
            reader.stop();
            // The service is a shared singleton, so it is stopped in finally for the tests that
            // follow.
            service.stop();
        }
    }
}
