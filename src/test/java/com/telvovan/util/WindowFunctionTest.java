package com.telvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WindowFunctionTest {

    @Test
    public void keepsAToneBetweenBinsFromLeakingAcrossTheSpectrum() {
        int n = 1024;
        short[] iq = new short[2 * n];
        double cycles = 100.5; // half way between two FFT bins
        for (int i = 0; i < n; i++) {
            iq[2 * i] = (short) Math.round(10000 * Math.cos(2 * Math.PI * cycles * i / n));
            iq[2 * i + 1] = (short) Math.round(10000 * Math.sin(2 * Math.PI * cycles * i / n));
        }
        // DataViewBinder.setIq(IQBlock) passes the array of its first block, whatever the length
        float[] windowed = WindowFunction.BLACKMAN_HARRIS.apply(iq, new float[16]);
        assertEquals(2 * n, windowed.length);
        float[] powers = FFT.calculateFftPowers(windowed);
        float peak = Float.NEGATIVE_INFINITY, far = Float.NEGATIVE_INFINITY;
        for (int k = 0; k < n; k++) {
            // calculateFftPowers lists bins n/2-1 down to 0, then n-1 down to n/2
            int bin = k < n / 2 ? n / 2 - 1 - k : n - 1 - (k - n / 2);
            peak = Math.max(peak, powers[k]);
            if (Math.min(Math.abs(bin - 100), n - Math.abs(bin - 100)) > 300) far = Math.max(far, powers[k]);
        }
        assertTrue("leakage " + (peak - far) + " dB down", peak - far > 80);
    }
}
