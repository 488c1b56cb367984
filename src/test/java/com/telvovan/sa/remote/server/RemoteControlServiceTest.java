/*
 * Sets enable_remote before RemoteControlService loads. The test then checks that an IQPoller
 * reading from an SrfsServer delivers nothing while a client holds the service's port open, and
 * that polling resumes once that client disconnects. freePortPair and waitFor are shared helpers;
 * RemoteControlClientTest also calls freePortPair.
 */
package com.telvovan.sa.remote.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvovan.srfs.client.SimpleSrfsClient;
import com.telvovan.stubs.radio.SrfsServer;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;
import com.telvovan.tech.rf.IQPoller;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RemoteControlServiceTest {

    static {
        // Read once when RemoteControlService loads; the build's test JVM also sets it.
        System.setProperty("enable_remote", "true");
    }

    /** A command port whose data port (port + 1) is free too. */
    public static int freePortPair() throws IOException {
        // Each attempt takes an ephemeral port and also binds port + 1; if that second bind fails,
        // the loop tries again. The 21st failure is rethrown. Both sockets close on return, so the
        // caller can bind the pair.
        for (int i = 0; ; i++) {
            try (ServerSocket s = new ServerSocket(0); ServerSocket d = new ServerSocket(s.getLocalPort() + 1)) {
                return s.getLocalPort();
            } catch (IOException taken) {
                if (i == 20) throw taken;
            }
        }
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s (100 times 100 ms) and returns quietly on timeout; callers assert
        // the condition afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test(timeout = 60000)
    public void iqPollerPausesWhileAnFmcguClientIsConnected() throws Exception {
        SrfsServer radio = SrfsServer.start(0);
        SimpleSrfsClient srfs = new SimpleSrfsClient("127.0.0.1", radio.getPort());
        final RemoteControlService service = RemoteControlService.getInstance();
        final AtomicInteger polled = new AtomicInteger();
        IQPoller poller = new IQPoller(new IQHandler() {
            // Both setIq overloads count, so a block delivered in either form is seen.
            public void setIq(short[] iq) { polled.incrementAndGet(); }
            public void setIq(IQBlock iq) { polled.incrementAndGet(); }
            public void handleIqEnded() { }
            public void setConfiguration(long frequency, long sampleRate) { }
        });
        Socket fmcgu = null;
        try {
            srfs.connect();
            // The port is set before start() so the service listens on a pair known to be free.
            service.setPort(freePortPair());
            service.setFMCClient(srfs);
            service.start();
            // Retries the connection up to 50 times, 100 ms apart, until the service is listening.
            for (int i = 0; i < 50 && fmcgu == null; i++) {
                try {
                    fmcgu = new Socket("127.0.0.1", service.getPort());
                } catch (IOException notYetListening) {
                    Thread.sleep(100);
                }
            }
            waitFor(service::isRemoteActive);
            assertTrue(service.isRemoteActive());

            poller.start(srfs);
            // For a 1.5 s window with the client connected, the poller must deliver no block.
            Thread.sleep(1500);
            assertEquals(0, polled.get());

            // Closing the client's socket should end remote mode and let the poller run again.
            fmcgu.close();
            waitFor(() -> polled.get() > 0);
            assertTrue(!service.isRemoteActive() && polled.get() > 0);
        } finally {
            // Everything is torn down in finally: the poller first, then the client socket, the
            // service, the SRFS client and the radio.
            poller.stop();
            if (fmcgu != null) fmcgu.close();
            service.stop();
            srfs.close();
            radio.close();
        }
    }
}
