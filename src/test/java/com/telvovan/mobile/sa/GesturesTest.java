package com.telvovan.mobile.sa;

import static com.telvovan.mobile.sa.LocalSourcesTest.draw;
import static com.telvovan.mobile.sa.LocalSourcesTest.select;
import static com.telvovan.mobile.sa.LocalSourcesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.tech.Channel;
import com.telvovan.tech.rf.FFTDataController;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Touch on the FFT tab (retuning the source) and on the IQ tab, in landscape. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class GesturesTest extends StartedApp {

	BasicFFTView fft;
	long downTime;

	@Before
	public void findFft() {
		fft = a.mNavigationHelper.getFFTView();
	}

	/** One event, after ms of the (paused) clock, with a pointer at each x,y pair. */
	void touch(View v, int action, long ms, float... xy) {
		SystemClock.sleep(ms);
		if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	void doubleTap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, 0, x, y);
		touch(v, MotionEvent.ACTION_UP, 50, x, y);
		touch(v, MotionEvent.ACTION_DOWN, 100, x, y);
		touch(v, MotionEvent.ACTION_UP, 50, x, y);
		// Lets the gesture detector's timers run out before the next gesture.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	void longPress(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, 0, x, y);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(v, MotionEvent.ACTION_UP, 0, x, y);
	}

	FFTDataController simulator() {
		// the first frame moves the display from here to the simulator's tuning
		fft.setDisplayCenterFrequency(1);
		a.connectionFactory.startSimulator();
		assertTrue(waitFor(() -> fft.getDisplaySampleRate() == 1000000L && fft.getDisplayCenterFrequency() == 800000000L));
		return a.connectionFactory.getDataControllerProvider().getController();
	}

	@Test
	public void pinchSetsTheSampleRate() {
		FFTDataController c = simulator();
		float y = fft.getHeight() * 0.1f;
		touch(fft, MotionEvent.ACTION_DOWN, 0, 100, y);
		touch(fft, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, y, 200, y);
		touch(fft, MotionEvent.ACTION_MOVE, 10, 50, y, 250, y);
		assertEquals(500000L, fft.getDisplaySampleRate());
		assertEquals(500000L, c.getSampleRate());
		// spread far past the narrowest span: 10 kHz shown, the source keeps one 50 kHz step
		touch(fft, MotionEvent.ACTION_MOVE, 10, 0, y, 20000, y);
		assertEquals(10000L, fft.getDisplaySampleRate());
		assertEquals(50000L, c.getSampleRate());
	}

	@Test
	public void dragSetsTheCenter() {
		FFTDataController c = simulator();
		float y = fft.getHeight() * 0.1f;
		touch(fft, MotionEvent.ACTION_DOWN, 0, 100, y);
		touch(fft, MotionEvent.ACTION_MOVE, 10, 100, y);
		touch(fft, MotionEvent.ACTION_MOVE, 10, 100 + fft.getWidth() / 4f, y);
		// A quarter of the 1 MHz span to the right lowers the center; the source gets it rounded to
		// the 200 kHz center resolution.
		assertEquals(799750000L, fft.getDisplayCenterFrequency(), 100);
		assertEquals(799800000L, c.getCenterFrequency());
	}

	@Test
	public void doubleTapOnTheFullSpectrumRetunes() {
		FFTDataController c = simulator();
		// The lower pane spans the sweep range, 300 MHz to 1 GHz: a quarter across is 475 MHz.
		doubleTap(fft, fft.getWidth() / 4f, fft.getHeight() * 0.9f);
		assertEquals(475000000L, fft.getDisplayCenterFrequency());
		assertEquals(475000000L, c.getCenterFrequency());
	}

	/**
	 * Connects test data GSM and double-taps the carrier at 880.2 MHz, once the view has zoomed
	 * from 879-881 MHz to 879.75-880.25 MHz.
	 */
	boolean tapGsmCarrier(boolean clear) throws InterruptedException {
		select(a, SAActivity.CONNECT_DISCONNECT_ID);
		assertTrue(waitFor(() -> a.dataViewBinder.previousRawFFT != null && fft.getDisplaySampleRate() == 500000L));
		a.connectionFactory.disconnectNow();
		// the source's last frame reaches the views before the Clear
		float[] last;
		do {
			last = a.dataViewBinder.previousRawFFT;
			Thread.sleep(200);
		} while (last != a.dataViewBinder.previousRawFFT);
		ShadowLooper.idleMainLooper();
		if (clear) {
			select(a, SAActivity.CLEAR_ID);
		}
		doubleTap(fft, fft.getWidth() * 0.9f, fft.getHeight() * 0.1f);
		return a.mNavigationHelper.isPowerTrackingVisible();
	}

	@Test
	public void doubleTapOnAChannelOpensTrack() throws Exception {
		assertTrue(tapGsmCarrier(false));
		Channel ch = a.mNavigationHelper.getChannelPowerTrackerView().getChannel();
		assertEquals(880200000L, ch.getCenterFrequency(), 200000);
	}

	@Test
	public void clearForgetsTheChannels() throws Exception {
		assertFalse(tapGsmCarrier(true));
	}

	@Test
	public void iqTabTapsAndLongPress() throws Exception {
		a.mNavigationHelper.showView(MainViewController.ViewTabType.IQ);
		ShadowLooper.idleMainLooper();
		View ivq = a.mNavigationHelper.getIVQView();
		View timeDomain = a.mNavigationHelper.getTimeDomainView();
		Bitmap empty = draw(ivq);
		select(a, SAActivity.CONNECT_DISCONNECT_ID);
		assertTrue(waitFor(() -> !draw(ivq).sameAs(empty)));
		a.connectionFactory.disconnectNow();
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();

		// A long press (with a short vibration) scales to the data shown, a pinch zooms in and a
		// long press scales back.
		longPress(ivq, 100, 100);
		Vibrator vibrator = (Vibrator) a.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(100L, shadowOf(vibrator).getMilliseconds());
		Bitmap fitted = draw(ivq);
		touch(ivq, MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(ivq, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 100, 200, 100);
		touch(ivq, MotionEvent.ACTION_MOVE, 10, 50, 100, 250, 100);
		touch(ivq, MotionEvent.ACTION_UP, 10, 50, 100);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(draw(ivq).sameAs(fitted));
		longPress(ivq, 100, 100);
		assertTrue(draw(ivq).sameAs(fitted));

		// A double tap joins the points by lines, a second one shows dots again.
		doubleTap(ivq, 100, 100);
		assertFalse(draw(ivq).sameAs(fitted));
		doubleTap(ivq, 100, 100);
		assertTrue(draw(ivq).sameAs(fitted));

		// On the time domain a double tap hides Q.
		Bitmap both = draw(timeDomain);
		doubleTap(timeDomain, 100, 100);
		assertFalse(draw(timeDomain).sameAs(both));
	}
}
