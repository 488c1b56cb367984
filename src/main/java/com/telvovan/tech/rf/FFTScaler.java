/*
 * Adjusts FFT bin values; with no return value, results go into the array.
 */
package com.telvovan.tech.rf;

public interface FFTScaler {
    public void scale(float[] bins);
}
