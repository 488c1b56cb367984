/*
 * Adjusts FFT bins by adding one adjustable offset to every element, changing the array in place.
 */
package com.telvovan.tech.rf;

public class BasicFFTScaler implements FFTScaler {

    protected float add = 0f;

    public BasicFFTScaler(float add) {
        this.add = add;
    }

    public float getAdd() {
        return add;
    }

    public void setAdd(float add) {
        this.add = add;
    }

    @Override
    public void scale(float[] bins) {
        // An empty array is left unchanged.
        for (int i = 0; i < bins.length; ++i)
            bins[i] += add;
    }
}
