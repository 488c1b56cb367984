package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.telvovan.sa.test.FMCTestClient;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The local sources: test data GSM from the start; test data tone, simulator and mic past the
 * licence check, through ConnectionFactory's start methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSourcesTest extends StartedApp {

	/** Idles the main looper until cond holds, for at most 10 s. */
	static boolean waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		ShadowLooper.idleMainLooper();
		return cond.getAsBoolean();
	}

	static void select(SAActivity a, int id) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(a).getOptionsMenu().findItem(id));
	}

	static String title(SAActivity a, int id) {
		return shadowOf(a).getOptionsMenu().findItem(id).getTitle().toString();
	}

	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static float mean(float[] f, int from, int to) {
		float sum = 0;
		for (int i = from; i < to; i++) {
			sum += f[i];
		}
		return sum / (to - from);
	}

	static int argmax(float[] f) {
		int m = 0;
		for (int i = 1; i < f.length; i++) {
			if (f[i] > f[m]) m = i;
		}
		return m;
	}

	@Test
	public void gsmTestDataFromTheStart() {
		a.mNavigationHelper.showView(MainViewController.ViewTabType.IQ);
		ShadowLooper.idleMainLooper();
		Bitmap emptyIvq = draw(a.mNavigationHelper.getIVQView());
		Bitmap emptyTime = draw(a.mNavigationHelper.getTimeDomainView());
		a.mNavigationHelper.showView(MainViewController.ViewTabType.FFT);

		select(a, SAActivity.CONNECT_DISCONNECT_ID);
		assertTrue(waitFor(() -> a.dataViewBinder.previousRawFFT != null && "Disconnect".equals(title(a, SAActivity.CONNECT_DISCONNECT_ID))));
		assertEquals(880000000L, a.mNavigationHelper.getFFTView().getDisplayCenterFrequency());
		// 1024 bins over 2 MHz, 880 MHz in bin 511: the carrier at 880.2 MHz (bins 600-626) stands
		// far above the noise near 879 MHz (bins 10-39).
		float[] spectrum = a.dataViewBinder.previousRawFFT.clone();
		assertEquals(1024, spectrum.length);
		assertTrue(mean(spectrum, 600, 627) - mean(spectrum, 10, 40) > 30);

		a.mNavigationHelper.showView(MainViewController.ViewTabType.IQ);
		assertTrue(waitFor(() -> !draw(a.mNavigationHelper.getIVQView()).sameAs(emptyIvq)
				&& !draw(a.mNavigationHelper.getTimeDomainView()).sameAs(emptyTime)));

		DataControllerProvider task = a.connectionFactory.getDataControllerProvider();
		select(a, SAActivity.CONNECT_DISCONNECT_ID);
		assertTrue(waitFor(() -> a.connectionFactory.getDataControllerProvider() == null));
		assertEquals("Connect", title(a, SAActivity.CONNECT_DISCONNECT_ID));
		assertFalse(task.isConnected());
	}

	@Test
	public void otherSourcesNeedTheLicence() {
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(a.getString(R.string.preferences_source_type), DataSourceType.TEST_DATA_TONE.getName()).commit();
		select(a, SAActivity.CONNECT_DISCONNECT_ID);
		assertTrue(waitFor(() -> "Connect Failed".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		assertEquals("No Valid License Found. Please contact Sample Labs.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(null, a.connectionFactory.getDataControllerProvider());
	}

	@Test
	public void toneTestData() {
		a.connectionFactory.startTestDataClient(FMCTestClient.SampleDataType.TONE);
		assertTrue(waitFor(() -> a.dataViewBinder.previousRawFFT != null
				&& a.mNavigationHelper.getFFTView().getDisplayCenterFrequency() == 462470000L));
		// 4 MHz over 1024 bins: the tone at 462.72 MHz, 250 kHz above the center, is bin 511 + 64.
		assertEquals(575, argmax(a.dataViewBinder.previousRawFFT), 1);
		// A second after the start the view zooms in on a quarter of the 4 MHz.
		assertTrue(waitFor(() -> a.mNavigationHelper.getFFTView().getDisplaySampleRate() == 1000000L));
	}

	@Test
	public void simulator() {
		a.mNavigationHelper.getFFTView().setDisplayCenterFrequency(1);
		a.connectionFactory.startSimulator();
		// The first frame moves the display to the simulator's tuning.
		assertTrue(waitFor(() -> a.mNavigationHelper.getFFTView().getDisplayCenterFrequency() == 800000000L));
	}

	@Test
	public void mic() {
		// A sine of 44100/16 Hz: in the 512 real bins over 0..22050 Hz it is bin 64, less the one
		// the FFT's order puts below its center.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int n = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++) {
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * n / 16));
				}
				return size;
			}
		});
		a.connectionFactory.startMic();
		assertTrue(waitFor(() -> a.dataViewBinder.previousRawFFT != null));
		assertEquals(512, a.dataViewBinder.previousRawFFT.length);
		assertEquals(63, argmax(a.dataViewBinder.previousRawFFT), 1);
	}
}
