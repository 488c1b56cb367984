package com.telvovan.mobile.sa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.telvovan.mobile.sa.ivq.IVQRenderer;
import com.telvovan.mobile.sa.time.TimeDomainRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The IQ tab's renderers on a 200 x 200 box: a silent block first (as a source gives before its
 * signal), then a block whose positive values must land above the centre, where the labels put the
 * positive maximum.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IqRenderersTest {

	/** Whether any pixel of column x, rows y0 to y1, is drawn. */
	static boolean drawn(Bitmap b, int x, int y0, int y1) {
		for (int y = y0; y <= y1; y++) {
			if (b.getPixel(x, y) != 0) return true;
		}
		return false;
	}

	@Test
	public void constellationAfterASilentBlock() {
		IVQRenderer r = new IVQRenderer();
		r.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)), 0, 0, 200, 200, new short[6]);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// I = 300 throughout, Q from 0 up to 1000 and back to 500: a line at x 124 from the centre up
		r.draw(new Canvas(b), 0, 0, 200, 200, new short[] {300, 0, 300, 1000, 300, 500});
		assertTrue(drawn(b, 124, 50, 70));
		assertFalse(drawn(b, 124, 130, 150));
	}

	@Test
	public void timeDomainAfterASilentBlock() {
		TimeDomainRenderer r = new TimeDomainRenderer();
		r.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)), 0, 0, 200, 200, new short[20]);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		short[] iq = new short[20];
		for (int i = 0; i < iq.length; i += 2) iq[i] = 1000;
		// I at its maximum of 1200 shown: 5/6 of the half height above the centre, y 17
		r.draw(new Canvas(b), 0, 0, 200, 200, iq);
		assertTrue(drawn(b, 110, 12, 22));
		assertFalse(drawn(b, 110, 178, 188));
	}
}
