package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvovan.sa.remote.server.RemoteControlClient;
import com.telvovan.sa.remote.server.RemoteControlServer;
import com.telvovan.sa.remote.server.RemoteControlServiceTest;
import com.telvovan.srfs.client.SimpleSrfsClient;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The FMCGU sources (past the licence check) against the project's own remote control serving a
 * SimpleSrfsClient on the stand-in radio.
 */
@RunWith(RobolectricTestRunner.class)
public class FMCGUSourceTest extends RadioTabs {

	SimpleSrfsClient srfs;

	@Before
	public void setUp() throws Exception {
		srfs = new SimpleSrfsClient("127.0.0.1", radio.getPort());
		srfs.connect();
	}

	@After
	public void tearDown() throws Exception {
		srfs.close();
	}

	void assertRadioIqReachedTabs() throws Exception {
		waitFor(() -> !iqTab.isEmpty() && !fftTab.isEmpty());
		assertEquals(2048, iqTab.get(0).length);
		assertEquals(0.1, toneCyclesPerSample(iqTab.get(0)), 0.01);
		assertEquals(srfs.getCenterFrequency(), fftTab.get(0)[0]);
		assertEquals(srfs.getSampleRate(), fftTab.get(0)[1]);
		assertEquals(1024, fftTab.get(0)[2]);
	}

	@Test(timeout = 60000)
	public void clientSourceShowsServedIqAndSweeps() throws Exception {
		int port = RemoteControlServiceTest.freePortPair();
		RemoteControlServer remote = new RemoteControlServer(port);
		remote.setFMCClient(srfs);
		remote.start();
		try {
			// Listening once a probe connects; the probe's handler must be gone before the real client
			// comes, as each new handler drops the other connections.
			Socket probe = null;
			for (int i = 0; i < 50 && probe == null; i++) {
				try {
					probe = new Socket("127.0.0.1", port);
				} catch (IOException notYet) {
					Thread.sleep(100);
				}
			}
			waitFor(() -> remote.getCommandServer().getTotalConnections() == 1);
			probe.close();
			waitFor(() -> remote.getCommandServer().getTotalConnections() == 0);
			factory.startFMCGUClient("127.0.0.1", port);
			assertRadioIqReachedTabs();

			float tone = stepPeaks.remove(1000000000L);
			factory.toggleSweep();
			// 300 MHz to 1 GHz in steps of the 10 MHz rate this (not fmc-1rx) host gets; the tone shows at
			// the 1 GHz step as it did before the sweep
			waitFor(() -> stepPeaks.containsKey(1000000000L));
			assertEquals(tone, stepPeaks.get(1000000000L), 3);
			factory.toggleSweep();
			assertEquals(10000000L, srfs.getSampleRate());
			long center = srfs.getCenterFrequency();
			assertTrue(center >= 300000000L && center <= 1000000000L && center % 10000000L == 0);
		} finally {
			factory.disconnectNow();
			remote.stop();
		}
	}

	@Test(timeout = 60000)
	public void serverSourceIsServedByRemoteControlClient() throws Exception {
		int port = RemoteControlServiceTest.freePortPair();
		final RemoteControlClient remote = new RemoteControlClient("127.0.0.1", port);
		remote.setFMCClient(srfs);
		Thread connector = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				try {
					remote.start();
					return;
				} catch (IOException notListening) {
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		});
		connector.start();
		try {
			// blocks until the remote side has connected to both ports
			factory.startFMCGUServer(port);
			assertRadioIqReachedTabs();

			// the remote side goes away: the source notices instead of spinning on the dead sockets
			DataControllerProvider fmcgu = factory.getDataControllerProvider();
			remote.stop();
			waitFor(() -> !fmcgu.isConnected());
		} finally {
			factory.disconnectNow();
			connector.join();
			remote.stop();
		}
	}
}
