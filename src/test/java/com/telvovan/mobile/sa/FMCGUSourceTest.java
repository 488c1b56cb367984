package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.sa.ivq.IVQView;
import com.telvovan.mobile.sa.time.TimeDomainView;
import com.telvovan.sa.remote.server.RemoteControlClient;
import com.telvovan.sa.remote.server.RemoteControlServer;
import com.telvovan.sa.remote.server.RemoteControlServiceTest;
import com.telvovan.srfs.client.SimpleSrfsClient;
import com.telvovan.stubs.radio.SrfsServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FMCGU sources (past the licence check) against the project's own remote control serving a
 * SimpleSrfsClient on the stand-in radio. The radio sits at 1 GHz, 10 MS/s, with its tone at
 * 1.001 GHz: 0.1 cycles per sample.
 */
@RunWith(RobolectricTestRunner.class)
public class FMCGUSourceTest {

	SrfsServer radio;
	SimpleSrfsClient srfs;
	ConnectionFactory factory;
	final List<short[]> iqTab = new CopyOnWriteArrayList<short[]>();
	final List<long[]> fftTab = new CopyOnWriteArrayList<long[]>();

	@Before
	public void setUp() throws Exception {
		radio = SrfsServer.start(0);
		srfs = new SimpleSrfsClient("127.0.0.1", radio.getPort());
		srfs.connect();
		Context context = RuntimeEnvironment.getApplication();
		TimeDomainView time = new TimeDomainView(context) {
			@Override
			public void setIq(short[] iq) {
				iqTab.add(iq.clone());
				super.setIq(iq);
			}
		};
		BasicFFTView fft = new BasicFFTView(context) {
			@Override
			public void handleFft(long center, long rate, float[] fullFFT, float[] rawFFT, boolean updateChannelPowers) {
				fftTab.add(new long[] { center, rate, fullFFT.length });
				super.handleFft(center, rate, fullFFT, rawFFT, updateChannelPowers);
			}
		};
		DataViewBinder binder = new DataViewBinder(time, new IVQView(context), fft, null);
		factory = new ConnectionFactory(new View(context), binder, new LManager(context));
	}

	@After
	public void tearDown() throws Exception {
		factory.disconnectNow();
		srfs.close();
		radio.close();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Cycles per sample of the strongest tone, from the mean phase step. */
	static double toneCyclesPerSample(short[] iq) {
		double re = 0, im = 0;
		for (int n = 1; n < iq.length / 2; n++) {
			re += iq[2 * n] * (double) iq[2 * n - 2] + iq[2 * n + 1] * (double) iq[2 * n - 1];
			im += iq[2 * n + 1] * (double) iq[2 * n - 2] - iq[2 * n] * (double) iq[2 * n - 1];
		}
		return Math.atan2(im, re) / (2 * Math.PI);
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

			factory.toggleSweep();
			// 300 MHz to 1 GHz in steps of the 10 MHz rate this (not fmc-1rx) host gets
			waitFor(() -> fftTab.stream().anyMatch(f -> f[0] == 310000000L));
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
