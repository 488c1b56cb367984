package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvovan.mobile.sa.view.matchstiq.MatchstiqConfigurationView;
import com.telvovan.mobile.sa.view.sidekiq.SidekiqConfigurationView;
import com.telvovan.sa.controller.AsyncMatchstiqController;
import com.telvovan.sa.controller.AsyncSidekiqController;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient.PreselectFilter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Matchstiq, Sidekiq and SRFS sources (past the licence check), their configuration dialogs and the
 * controller's own sweep, against the stand-in radio.
 */
@RunWith(RobolectricTestRunner.class)
public class SrfsRadioSourcesTest extends RadioTabs {

	/**
	 * Lets the connect lambdas throw checked exceptions, which Runnable cannot.
	 */
	interface Step { void run() throws Exception; }

	/**
	 * Given to the configuration views as their command pool, and used to run refreshConfigNow off
	 * the test thread; with one thread, submitted tasks run one at a time in order.
	 */
	final ExecutorService pool = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		// Interrupts a task still running so it does not outlive the test.
		pool.shutdownNow();
	}

	/** The radio's own answer to subscriptions?. */
	String subscriptions() {
		// Each call opens a new connection, sends one ASCII line and reads one line back.
		try (Socket s = new Socket("127.0.0.1", radio.getPort())) {
			s.getOutputStream().write("subscriptions?\n".getBytes("US-ASCII"));
			return new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")).readLine();
		} catch (Exception e) {
			// Any socket failure fails the test, even when called inside a waitFor condition.
			throw new AssertionError(e);
		}
	}

	void streamsToTabsThenDisconnectUnsubscribes(Step connect, String signalBlock) throws Exception {
		connect.run();
		// All three conditions are waited on together so each assertion below sees data that has
		// already arrived.
		waitFor(() -> !iqTab.isEmpty() && !fftTab.isEmpty() && fftView.getDisplaySampleRate() == 10000000L);
		// 0.1 cycles per sample at the 10 MHz rate asserted below is a tone 1 MHz from the centre
		// (0.1 × 10,000,000).
		assertEquals(0.1, toneCyclesPerSample(iqTab.get(0)), 0.01);
		// The first FFT frame carries its centre frequency at index 0 and its sample rate at index
		// 1.
		assertEquals(1000000000L, fftTab.get(0)[0]);
		assertEquals(10000000L, fftTab.get(0)[1]);
		assertEquals(1000000000L, fftView.getDisplayCenterFrequency());
		assertTrue(subscriptions().contains(" IQ:"));

		factory.connectDisconnect();
		// Unsubscribing is waited for, since the disconnect may complete after connectDisconnect
		// returns.
		waitFor(() -> !subscriptions().contains("IQ:"));
		// The signal block is still listed, so only the IQ subscription has gone.
		assertTrue(subscriptions().contains(signalBlock + ":"));
		assertNull(factory.getDataControllerProvider());
	}

	@Test(timeout = 60000)
	public void matchstiqStreamsToTabs() throws Exception {
		streamsToTabsThenDisconnectUnsubscribes(() -> factory.connectMatchstiq("127.0.0.1", radio.getPort()), "MATCHSTIQ-RX");
	}

	@Test(timeout = 60000)
	public void sidekiqStreamsToTabs() throws Exception {
		streamsToTabsThenDisconnectUnsubscribes(() -> factory.connectSidekiq("127.0.0.1", radio.getPort()), "SIDEKIQ-RX");
	}

	@Test(timeout = 60000)
	public void srfsStreamsToTabs() throws Exception {
		// the first of the default signal names the radio offers
		streamsToTabsThenDisconnectUnsubscribes(() -> factory.connectSrfs("127.0.0.1", radio.getPort()), "MATCHSTIQ-RX");
	}

	/** Shown the way SAActivity shows the configuration dialogs. */
	void show(View configurationView) {
		// Attaching the view to a shown Dialog gives it a window, so clicks and layout work as in
		// the app.
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(configurationView);
		dialog.show();
	}

	@Test(timeout = 60000)
	public void matchstiqConfigurationDialogReadsAndWritesTheRadio() throws Exception {
		factory.connectMatchstiq("127.0.0.1", radio.getPort());
		MatchstiqConfigurationView view = new MatchstiqConfigurationView(activity);
		view.setController((AsyncMatchstiqController) factory.getDataControllerProvider());
		view.setCommandPool(pool);
		show(view);
		// The refresh runs on the pool, so the field is polled until it shows the radio's value.
		pool.submit(view::refreshConfigNow);
		final EditText vga1 = (EditText) view.findViewById(R.id.rxVga1GainEditText);
		waitFor(() -> "30".equals(vga1.getText().toString()));
		// The centre frequency field is in MHz: the radio's 1000000000 Hz shows as "1000".
		assertEquals("1000", ((EditText) view.findViewById(R.id.centerFrequencyEditText)).getText().toString());
		assertEquals(PreselectFilter.PRESELECT_AUTO, ((Spinner) view.findViewById(R.id.preselectFilterSpinner)).getSelectedItem());

		vga1.setText("41");
		((EditText) view.findViewById(R.id.centerFrequencyEditText)).setText("915");
		// The writes are asynchronous, so each radio setting is polled separately.
		view.findViewById(R.id.okConfigButton).performClick();
		waitFor(() -> "41".equals(radio.get("MATCHSTIQ-RX", "rxvga1_gain")));
		// "915" MHz is written as 915 × 1,000,000 = 915000000 Hz.
		waitFor(() -> "915000000".equals(radio.get("MATCHSTIQ-RX", "frequency")));
	}

	@Test(timeout = 60000)
	public void sidekiqConfigurationDialogReadsAndWritesTheRadio() throws Exception {
		factory.connectSidekiq("127.0.0.1", radio.getPort());
		SidekiqConfigurationView view = new SidekiqConfigurationView(activity);
		view.setController((AsyncSidekiqController) factory.getDataControllerProvider());
		view.setCommandPool(pool);
		show(view);
		pool.submit(view::refreshConfigNow);
		final EditText gain = (EditText) view.findViewById(R.id.rxGainEditText);
		waitFor(() -> "40".equals(gain.getText().toString()));
		// Bandwidth is shown in MHz: "10" here, and "5" written below becomes 5000000 Hz.
		assertEquals("10", ((EditText) view.findViewById(R.id.bandwidthEditText)).getText().toString());

		gain.setText("62");
		((EditText) view.findViewById(R.id.bandwidthEditText)).setText("5");
		view.findViewById(R.id.okConfigButton).performClick();
		waitFor(() -> "62".equals(radio.get("SIDEKIQ-RX", "rx_gain")));
		waitFor(() -> "5000000".equals(radio.get("SIDEKIQ-RX", "bandwidth")));
	}

	@Test(timeout = 60000)
	public void srfsSweepStepsOverThePreferenceRangeAndRestores() throws Exception {
		factory.connectMatchstiq("127.0.0.1", radio.getPort());
		waitFor(() -> !fftTab.isEmpty());
		AsyncMatchstiqController controller = (AsyncMatchstiqController) factory.getDataControllerProvider();
		// Set before the sweep so that the check after it shows these values restored.
		controller.getClient().setPreselectFilter(PreselectFilter.PRESELECT_1000_2100);
		controller.getClient().setFrontLnaEnabled(false);

		// as updatePreferences passes the sweep range preferences
		factory.setSweepParamters(400000000L, 500000000L);
		factory.toggleSweep();
		// 414 MHz is 14 MHz past the 400 MHz start, half of the 28 MHz sample rate asserted below.
		waitFor(() -> stepPeaks.containsKey(414000000L));
		assertTrue(stepPeaks.containsKey(400000000L));
		// Sampled while the sweep is still running.
		assertEquals("28000000", radio.get("MATCHSTIQ-RX", "sample_rate"));

		// The second toggle stops the sweep.
		factory.toggleSweep();
		// Frequency, rate, preselect and front LNA return to the values they had before the sweep.
		waitFor(() -> "1000000000".equals(radio.get("MATCHSTIQ-RX", "frequency"))
				&& "10000000".equals(radio.get("MATCHSTIQ-RX", "sample_rate"))
				&& "1000-2100".equals(radio.get("MATCHSTIQ-RX", "preselect"))
				&& "disabled".equals(radio.get("MATCHSTIQ-RX", "front_lna")));
	}
}
