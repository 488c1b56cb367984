package com.telvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WindowFunctionTest {

    @Test
    public void weighsEachIQPairByItsSampleIndex() {
        short[] iq = new short[2 * 1025];
        java.util.Arrays.fill(iq, (short) 1000);
        float[] out = new float[iq.length];
        assertSame(out, WindowFunction.BLACKMAN_HARRIS.apply(iq, out));
        // Ends near zero (a0-a1+a2-a3), the middle sample at full weight, I and Q alike.
        assertEquals(0.06f, out[0], 0.01f);
        assertEquals(out[0], out[1], 0f);
        assertEquals(1000f, out[2 * 512], 0.01f);
        assertEquals(out[2 * 512], out[2 * 512 + 1], 0f);
        assertEquals(out[2 * 100], out[2 * 924], 0.001f);
    }

    @Test
    public void anOutputOfAnotherLengthIsReplaced() {
        float[] out = WindowFunction.BLACKMAN_HARRIS.apply(new short[2048], new float[16]);
        assertEquals(2048, out.length);
    }

    @Test
    public void keepsAToneBetweenBinsFromLeakingAcrossTheSpectrum() {
        int n = 1024;
        short[] iq = new short[2 * n];
        double cycles = 100.5; // half way between two FFT bins
        for (int i = 0; i < n; i++) {
            iq[2 * i] = (short) Math.round(10000 * Math.cos(2 * Math.PI * cycles * i / n));
            iq[2 * i + 1] = (short) Math.round(10000 * Math.sin(2 * Math.PI * cycles * i / n));
        }
        float[] windowed = FFT.calculateFftPowers(WindowFunction.BLACKMAN_HARRIS.apply(iq, null));
        float[] plain = new float[2 * n];
        for (int i = 0; i < plain.length; i++) plain[i] = iq[i];
        float[] raw = FFT.calculateFftPowers(plain);
        float peak = Float.NEGATIVE_INFINITY, farW = Float.NEGATIVE_INFINITY, farRaw = Float.NEGATIVE_INFINITY;
        for (int k = 0; k < n; k++) {
            // calculateFftPowers lists bins n/2-1 down to 0, then n-1 down to n/2
            int bin = k < n / 2 ? n / 2 - 1 - k : n - 1 - (k - n / 2);
            int distance = Math.min(Math.abs(bin - 100), n - Math.abs(bin - 100));
            peak = Math.max(peak, windowed[k]);
            if (distance > 300) {
                farW = Math.max(farW, windowed[k]);
                farRaw = Math.max(farRaw, raw[k]);
            }
        }
        assertTrue("leakage " + (peak - farW) + " dB down", peak - farW > 80);
        assertTrue(farRaw > farW + 20);
    }
}
