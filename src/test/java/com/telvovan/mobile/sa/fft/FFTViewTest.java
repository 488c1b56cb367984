package com.telvovan.mobile.sa.fft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The FFT tab's spectrum, waterfall and full-spectrum drawing, and its vertical drag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FFTViewTest {

	/** 400 bins at -140 dBm but one at -50 dBm. */
	static float[] tone(int n, int bin) {
		float[] fft = new float[n];
		Arrays.fill(fft, -140f);
		fft[bin] = -50f;
		return fft;
	}

	@Test
	public void aToneShowsWhicheverBinItFallsIn() {
		// Several bins share a pixel; the tone is tried in each bin of a few groups and in the last one.
		int[] bins = { 200, 201, 202, 203, 204, 205, 206, 207, 208, 399 };
		for (int bin : bins) {
			float[] fft = tone(400, bin);

			// the trace reaches up to the tone (-50 dBm is 10 px below the top of 100 px)
			Bitmap trace = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			new FFTDataRenderer().drawFFT(new Canvas(trace), 0, 0, 100, 100, 100000000L, 1000000L, 100000000L, 1000000L, fft);
			boolean high = false;
			for (int y = 0; y < 50; y++)
				for (int x = 0; x < 100; x++)
					high |= Color.alpha(trace.getPixel(x, y)) != 0;
			assertTrue("trace, tone in bin " + bin, high);

			// the waterfall row has a warm colour somewhere
			Bitmap row = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
			FFTSampleHistory.drawRow(new Canvas(row), 0, 0, 100, 10, 100000000L, 1000000L, 100000000L, 1000000L, fft, new Paint());
			boolean warm = false;
			for (int x = 0; x < 100; x++)
				warm |= Color.red(row.getPixel(x, 5)) > Color.blue(row.getPixel(x, 5));
			assertTrue("waterfall, tone in bin " + bin, warm);
		}
		// The full spectrum (100 kHz cells) keeps the level of a tone at the start of a group
		// and in the last one.
		for (int bin : new int[] { 204, 399 }) {
			float[] fft = tone(400, bin);
			LargeSpectrumRenderer full = new LargeSpectrumRenderer();
			full.addFFT(500000000L, 10000000L, fft);
			float max = -Float.MAX_VALUE;
			for (float f : full.masterFFT)
				max = Math.max(max, f);
			assertEquals("full spectrum, tone in bin " + bin, -50f, max, 0f);
		}
	}

	@Test
	public void aSpanOfAFewHertzStillDraws() throws InterruptedException {
		// zoomed in without a source down to 5 Hz: fewer Hz than grid divisions
		Canvas c = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		Thread render = new Thread(() -> {
			new FFTDataRenderer().draw(c, 10, 10, 180, 80, 100000000L, 5L, 100000000L, 1000000L, tone(400, 200));
			new WaterfallRenderer().draw(c, 10, 100, 180, 90, 100000000L, 5L);
		});
		render.setDaemon(true);
		render.start();
		render.join(20000);
		assertFalse(render.isAlive());
	}

	@Test
	public void dragMovesTheTraceByTheFingersTravel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BasicFFTView view = new BasicFFTView(activity);
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 480);
		float start = view.yOffset;
		long t = 0;
		view.onTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// the first move anchors the drag, the next two go down 10 px each
		for (float y : new float[] { 110, 120, 130 }) {
			view.onTouchEvent(MotionEvent.obtain(0, t += 20, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		assertEquals(start + 20f, view.yOffset, 0f);
	}
}
