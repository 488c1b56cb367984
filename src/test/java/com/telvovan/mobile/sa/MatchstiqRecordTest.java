/*
 * Drives a MatchstiqRxSamplesView, wired to a ConnectionFactory the way the activity wires it,
 * against a local SRFS server and an SSH server bound to it. setUp starts both on free ports and
 * points the default preferences at the SRFS port. The single test connects and fires the
 * connection-state change by hand, then records twice: once with an unparseable count, and once
 * with 20000 samples, checking the written capture and its metadata file. It ends by checking that
 * the server accepts again while the factory has no provider, and tearDown disconnects before
 * closing the servers.
 */
package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.sa.ivq.IVQView;
import com.telvovan.mobile.sa.time.TimeDomainView;
import com.telvovan.mobile.sa.view.matchstiq.MatchstiqRxSamplesView;

import com.telvovan.stubs.radio.RadioSshServer;
import com.telvovan.stubs.radio.SrfsServer;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Record dialog's view against the stand-in radio (SRFS and SSH), with a Matchstiq connection made past the
 * licence check. The radio sits at 1 GHz, 10 MS/s, its tone at 1.001 GHz: 0.1 cycles per sample.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchstiqRecordTest {

	SrfsServer radio;
	RadioSshServer ssh;
	ConnectionFactory factory;
	MatchstiqRxSamplesView view;

	@Before
	public void setUp() throws Exception {
		// Port 0 binds a free port, and getPort gives the real one, used both for the preference
		// and for the later socket check.
		radio = SrfsServer.start(0);
		ssh = RadioSshServer.start(0, radio);
		// The SSH server's port is published as a system property, and tearDown clears it so it
		// does not carry into later tests in the same JVM.
		System.setProperty("matchstiq_ssh_port", "" + ssh.getPort());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("preferences_source_type", DataSourceType.MATCHSTIQ.getName())
				.putString("preferences_ip_address", "127.0.0.1")
				.putString("preferences_port", "" + radio.getPort()).commit();
		// The binder gets real time, IQ and FFT views and null as its fourth argument, and the
		// factory and the record view share it.
		DataViewBinder binder = new DataViewBinder(new TimeDomainView(activity), new IVQView(activity), new BasicFFTView(activity), null);
		factory = new ConnectionFactory(new View(activity), binder, new LManager(activity));
		// as SAActivity sets up the Record dialog's view
		view = new MatchstiqRxSamplesView(activity);
		view.setConnectionFactory(factory);
		view.setDataViewBinder(binder);
	}

	@After
	public void tearDown() throws Exception {
		// The factory is disconnected while both servers still run; only then is the property
		// cleared and the servers closed, SSH before SRFS.
		factory.disconnectNow();
		System.clearProperty("matchstiq_ssh_port");
		ssh.close();
		radio.close();
	}

	/** With the layout's default choice (a sample count) and count of recordings. */
	void record(String samples) {
		((EditText) view.findViewById(R.id.samplesEditText)).setText(samples);
		view.findViewById(R.id.recordButton).performClick();
	}

	/**
	 * Polls up to 600 times, idling the main looper and sleeping 100 ms each round, so about 60 s
	 * pass before the final assertion fails, within the test's 90 s timeout.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String hex(byte[] hash) {
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two lowercase hex digits, and %x on a Byte treats negatives as
		// unsigned, so -1 gives "ff" and 10 gives "0a".
		for (byte b : hash) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test(timeout = 90000)
	public void recordCapturesOverSshThenReconnects() throws Exception {
		// past the licence check, as connectNow does it; the form takes the radio's rate and the main looper idles
		factory.connectMatchstiq("127.0.0.1", radio.getPort());
		// Firing CONNECTION_STATE_PROPERTY from false to true notifies the factory's listeners,
		// the record view among them; then up to 100 queued main-looper tasks run until the queue
		// is idle.
		factory.getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, false, true);
		ShadowLooper main = ShadowLooper.getShadowMainLooper();
		for (int i = 0; i < 100 && !main.isIdle(); i++) main.runOneTask();
		assertTrue(main.isIdle());

		// The letter O makes the count unparseable: the capture fails with a toast, the progress
		// dialog closes and the connection stays up.
		record("2000O");
		waitFor(() -> ShadowToast.showedToast("Capture failed: Sample count is invalid"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(factory.getDataControllerProvider().isConnected());

		record("20000");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Capture Complete - output @ "));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A successful capture leaves exactly two files: the raw capture ending in _capture.bin,
		// and a text file with the same name ending in .txt.
		File[] files = new File(Environment.getExternalStorageDirectory(), "era/recordings").listFiles();
		assertEquals(2, files.length);
		// listFiles gives no order, so the .bin is picked by its name.
		File bin = files[0].getName().endsWith("_capture.bin") ? files[0] : files[1];
		byte[] capture = Files.readAllBytes(bin.toPath());
		String meta = new String(Files.readAllBytes(new File(bin.getPath().replace(".bin", ".txt")).toPath()));
		assertEquals(20000 * 4, capture.length);
		short[] iq = new short[2000];
		// Only the first 2000 shorts, 1000 IQ pairs, are read as little-endian values; 0.1 cycles
		// per sample means a phase step of 0.2π rad from one sample to the next.
		ByteBuffer.wrap(capture).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(iq);
		assertEquals(0.1, RadioTabs.toneCyclesPerSample(iq), 0.01);
		// The metadata's MD5 and SHA-1 lines must match hashes of the bytes actually on disk.
		assertTrue(meta, meta.contains("MD5: " + hex(MessageDigest.getInstance("MD5").digest(capture)) + "\n"));
		assertTrue(meta, meta.contains("SHA-1: " + hex(MessageDigest.getInstance("SHA-1").digest(capture)) + "\n"));
		assertTrue(meta, meta.contains("Center Frequency: 1000000000 hz\nSample Rate: 10000000 hz\n"));
		assertTrue(meta, meta.contains("Fix: valid\n"));
		assertTrue(meta, meta.contains("Latitude: 39.087100\n"));
		assertTrue(meta, meta.contains("GPS 1PPS Period: 10000000 hz\nError: 0 hz\n"));

		// srfs_rx is back on its port; the reconnect itself (connectNow) is refused without a licence key
		new Socket("127.0.0.1", radio.getPort()).close();
		assertNull(factory.getDataControllerProvider());
	}
}
