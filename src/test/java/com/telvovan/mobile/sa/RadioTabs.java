package com.telvovan.mobile.sa;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.sa.ivq.IVQView;
import com.telvovan.mobile.sa.time.TimeDomainView;
import com.telvovan.stubs.radio.SrfsServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper, the set-up the radio source tests share: the stand-in radio at 1 GHz, 10 MS/s, its tone at
 * 1.001 GHz (0.1 cycles per sample), and the tabs' views bound to a ConnectionFactory, noting what reaches them.
 */
public abstract class RadioTabs {

	SrfsServer radio;
	Activity activity;
	ConnectionFactory factory;
	BasicFFTView fftView;
	/** The first IQ block and the first FFT (centre, rate, length) the tabs get. */
	final List<short[]> iqTab = new CopyOnWriteArrayList<short[]>();
	final List<long[]> fftTab = new CopyOnWriteArrayList<long[]>();
	/** The peak of the first FFT at each centre the source moves to. */
	final Map<Long, Float> stepPeaks = new ConcurrentHashMap<Long, Float>();

	@Before
	public void setUpRadioTabs() throws Exception {
		radio = SrfsServer.start(0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TimeDomainView time = new TimeDomainView(activity) {
			@Override
			public void setIq(short[] iq) {
				if (iqTab.isEmpty()) iqTab.add(iq.clone());
				super.setIq(iq);
			}
		};
		fftView = new BasicFFTView(activity) {
			long lastCenter;

			@Override
			public void handleFft(long center, long rate, float[] fullFFT, float[] rawFFT, boolean updateChannelPowers) {
				if (fftTab.isEmpty()) fftTab.add(new long[] { center, rate, fullFFT.length });
				float peak = -Float.MAX_VALUE;
				for (float f : fullFFT) peak = Math.max(peak, f);
				if (center != lastCenter) stepPeaks.put(center, peak);
				lastCenter = center;
				super.handleFft(center, rate, fullFFT, rawFFT, updateChannelPowers);
			}
		};
		DataViewBinder binder = new DataViewBinder(time, new IVQView(activity), fftView, null);
		factory = new ConnectionFactory(new View(activity), binder, new LManager(activity));
	}

	@After
	public void tearDownRadioTabs() throws Exception {
		factory.disconnectNow();
		radio.close();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			// also moves the clock the sweep's dwell reads
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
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
}
