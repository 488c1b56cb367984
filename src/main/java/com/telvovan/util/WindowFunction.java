package com.telvovan.util;

/**
 * Window functions applied to interleaved I,Q samples before an FFT.
 */
public enum WindowFunction {
	/** 4-term Blackman-Harris. */
	BLACKMAN_HARRIS(0.35875, 0.48829, 0.14128, 0.01168);

	private final double a0, a1, a2, a3;
	private volatile float[] window = new float[0];

	private WindowFunction(double a0, double a1, double a2, double a3) {
		this.a0 = a0;
		this.a1 = a1;
		this.a2 = a2;
		this.a3 = a3;
	}

	/**
	 * Multiplies each I,Q pair of iq (I at even indexes) by the window value of its sample index
	 * and writes the result to out, which is returned. When out is null or not iq.length long, a
	 * new array is used.
	 */
	public float[] apply(short[] iq, float[] out) {
		if (out == null || out.length != iq.length) {
			out = new float[iq.length];
		}
		float[] w = getWindow(iq.length / 2);
		for (int n = 0; n < w.length; n++) {
			out[2 * n] = iq[2 * n] * w[n];
			out[2 * n + 1] = iq[2 * n + 1] * w[n];
		}
		return out;
	}

	private float[] getWindow(int size) {
		float[] w = window;
		if (w.length != size) {
			w = new float[size];
			double d = Math.max(size - 1, 1);
			for (int n = 0; n < size; n++) {
				double x = 2 * Math.PI * n / d;
				w[n] = (float) (a0 - a1 * Math.cos(x) + a2 * Math.cos(2 * x) - a3 * Math.cos(3 * x));
			}
			window = w;
		}
		return w;
	}
}
