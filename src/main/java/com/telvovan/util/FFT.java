/*
 * Computes a radix-2 Fourier transform in place over interleaved real/imaginary float pairs. The
 * four transform overloads differ only in input type (float or short) and in whether they allocate
 * the output or write into an array the caller supplies. Each transform reorders the pairs by bit
 * reversal, runs log2(N) butterfly stages, then divides every entry by N. The power helpers call
 * the matching transform, convert each bin to decibels and reorder the bins. The averaging helpers
 * smooth successive results with an exponential moving average.
 */
package com.telvovan.util;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class FFT {
	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private FFT() {}
   
    /**
     * <p>This method performs a Fast Fourier Transform (FFT).
     * It can provide a more efficient means (than a brute force method) to computing the Discrete Fourier Transform (DFT)
     * of a given discrete data set, but only under the constraint that the size of the data set must be a power of 2
     * (i.e. one can append zeros to the ends of the data without affecting the DFT if required).</p>
     *
     * @param data Array of data to be transformed.
     */
    public static float [] calculateFft (float[] data) {
    	// The input is read as pairs: element 2k is the real part and 2k+1 the imaginary part of
    	// complex point k, so a length of 16 holds 8 points.
    	float array[] = new float[data.length]; // array will contain the DFT
    	float wtemp, theta, Wj_r, Wj_i, Wjk_r, Wjk_i, tempr, tempi;
    	int i, j, k, kd, idx, ti, tj, m, id, N;
    	
		// nm is the truncated base-2 log of the point count and N is 2^nm; the transform assumes a
		// power-of-two count, so for length 16 nm is 3 and N is 8.
		int nm = (int)(Math.log(array.length/2)/Math.log(2));
		for (i=0, N=1<<nm; i<data.length; i++) {
			array[i] = data[i];
		}
    	
        // kd holds the 1-based bit-reversed partner of the 1-based index j. Swapping only when
        // j<kd exchanges each pair once and leaves self-reversed indices alone; for 8 points this
        // swaps 0-based points 1 with 4 and 3 with 6.
        for (kd=1, j=1; j<array.length/2; j=j+1) {
        	if(j<kd) {
        		ti = j-1;
        		tj = kd-1;
                tempr = array[2*(tj)];
                array[2*(tj)] = array[2*(ti)];
                array[2*(ti)] = tempr;
                tempr = array[2*(tj)+1];
                array[2*(tj)+1] = array[2*(ti)+1];
                array[2*(ti)+1] = tempr;
        	}
        	// bit reverse counter
            k=array.length/4;
            // Adds one to kd in reversed bit order: set high bits are cleared from the top down,
            // then the first clear one is set. For example, with kd=5 and k=4 the loop leaves kd=1
            // and k=2, and the addition below gives kd=3.
            while((k>=1)&&(k<kd)) {
            	kd=kd-k;
            	k=k/2;
            }
            kd=kd+k;
        }
        	
        // Stage m merges transforms of length id/2 into transforms of length id. The twiddle
        // factor starts at 1+0i and is multiplied by cos(theta)+i·sin(theta) after each offset k,
        // with theta = 2π/id.
        for(m=1;m<=nm; m++) {
            id=(1<<m);
            	for(k=0, Wjk_r=1, Wjk_i=0, theta=(float)(PI/(id/2)), Wj_r = (float)cos(theta), Wj_i = (float)sin(theta), kd=id/2; k<kd; k=k+1) {
                	for(i=k; i<N; i=i+id) {
                		idx=i+kd;
                		// Complex product of the twiddle factor and the partner point idx, written
                		// out as real and imaginary parts.
                		tempr = (Wjk_r*array[2*idx])-(Wjk_i*array[2*idx+1]);
                		tempi = (Wjk_r*array[2*idx+1])+(Wjk_i*array[2*idx]);
                		// The partner is written before point i because both outputs need the old
                		// value of point i; swapping these assignments would corrupt the
                		// difference.
                		array[2*idx] = array[2*i]-tempr;
        				array[2*idx+1] = array[2*i+1]-tempi;
                		array[2*i] = array[2*i]+tempr;
                		array[2*i+1] = array[2*i+1]+tempi;
                	}
                	// wtemp keeps the old real part because the imaginary update still needs it
                	// after Wjk_r has been overwritten.
                	wtemp = Wjk_r;
                	Wjk_r = (Wj_r*Wjk_r) - (Wj_i*Wjk_i); 
                	Wjk_i = (Wj_r*Wjk_i) + (Wj_i*wtemp);
                }
            	
            }

        // For example, a constant input of 1+0i over 8 points sums to 8 in bin 0, and this scaling
        // brings it back to 1.
        for (i=0;i<array.length;i++) {
        	array[i]=array[i]/N;
        }
        return array;
    } 
    
    /**
     * Same transform, written into result, which must hold at least dataI.length entries; N comes
     * from the length of result. When both arguments are the same array the copy is skipped and
     * the input is overwritten. Entries of result past dataI.length keep their earlier contents
     * and take part in the transform.
     */
    public static float [] calculateFft (float[] dataI, float[] result) {
    	float array[] = result; // array will contain the DFT
    	float wtemp, theta, Wj_r, Wj_i, Wjk_r, Wjk_i, tempr, tempi;
    	int i, j, k, kd, idx, ti, tj, m, id, N;
    	
		int nm = (int)(Math.log(array.length/2)/Math.log(2));
		N=1<<nm;
		if(dataI != result) {
			System.arraycopy(dataI, 0, array, 0, dataI.length);
		}
    	
        for (kd=1, j=1; j<array.length/2; j=j+1) {
        	if(j<kd) {
        		ti = j-1;
        		tj = kd-1;
                tempr = array[2*(tj)];
                array[2*(tj)] = array[2*(ti)];
                array[2*(ti)] = tempr;
                tempr = array[2*(tj)+1];
                array[2*(tj)+1] = array[2*(ti)+1];
                array[2*(ti)+1] = tempr;
        	}
        	// bit reverse counter
            k=array.length/4;
            while((k>=1)&&(k<kd)) {
            	kd=kd-k;
            	k=k/2;
            }
            kd=kd+k;
        }
        	
        for(m=1;m<=nm; m++) {
            id=(1<<m);
            	for(k=0, Wjk_r=1, Wjk_i=0, theta=(float)(PI/(id/2)), Wj_r = (float)cos(theta), Wj_i = (float)sin(theta), kd=id/2; k<kd; k=k+1) {
                	for(i=k; i<N; i=i+id) {
                		idx=i+kd;
                		tempr = (Wjk_r*array[2*idx])-(Wjk_i*array[2*idx+1]);
                		tempi = (Wjk_r*array[2*idx+1])+(Wjk_i*array[2*idx]);
                		array[2*idx] = array[2*i]-tempr;
        				array[2*idx+1] = array[2*i+1]-tempi;
                		array[2*i] = array[2*i]+tempr;
                		array[2*i+1] = array[2*i+1]+tempi;
                	}
                	wtemp = Wjk_r;
                	Wjk_r = (Wj_r*Wjk_r) - (Wj_i*Wjk_i); 
                	Wjk_i = (Wj_r*Wjk_i) + (Wj_i*wtemp);
                }
            	
            }

        for (i=0;i<array.length;i++) {
        	array[i]=array[i]/N;
        }
        return array;
    } 
    
    
    
    /**
     * Same as the float version, except that each short is widened to float as it is copied, so
     * the input array is left unchanged.
     */
    public static float [] calculateFft (short[] data) {
    	float array[] = new float[data.length]; // array will contain the DFT
    	float wtemp, theta, Wj_r, Wj_i, Wjk_r, Wjk_i, tempr, tempi;
    	int i, j, k, kd, idx, ti, tj, m, id, N;
    	
		int nm = (int)(Math.log(array.length/2)/Math.log(2));
		for (i=0, N=1<<nm; i<data.length; i++) {
			array[i] = data[i];
		}
    	
        for (kd=1, j=1; j<array.length/2; j=j+1) {
        	if(j<kd) {
        		ti = j-1;
        		tj = kd-1;
                tempr = array[2*(tj)];
                array[2*(tj)] = array[2*(ti)];
                array[2*(ti)] = tempr;
                tempr = array[2*(tj)+1];
                array[2*(tj)+1] = array[2*(ti)+1];
                array[2*(ti)+1] = tempr;
        	}
        	// bit reverse counter
            k=array.length/4;
            while((k>=1)&&(k<kd)) {
            	kd=kd-k;
            	k=k/2;
            }
            kd=kd+k;
        }
        	
        for(m=1;m<=nm; m++) {
            id=(1<<m);
            	for(k=0, Wjk_r=1, Wjk_i=0, theta=(float)(PI/(id/2)), Wj_r = (float)cos(theta), Wj_i = (float)sin(theta), kd=id/2; k<kd; k=k+1) {
                	for(i=k; i<N; i=i+id) {
                		idx=i+kd;
                		tempr = (Wjk_r*array[2*idx])-(Wjk_i*array[2*idx+1]);
                		tempi = (Wjk_r*array[2*idx+1])+(Wjk_i*array[2*idx]);
                		array[2*idx] = array[2*i]-tempr;
        				array[2*idx+1] = array[2*i+1]-tempi;
                		array[2*i] = array[2*i]+tempr;
                		array[2*i+1] = array[2*i+1]+tempi;
                	}
                	wtemp = Wjk_r;
                	Wjk_r = (Wj_r*Wjk_r) - (Wj_i*Wjk_i); 
                	Wjk_i = (Wj_r*Wjk_i) + (Wj_i*wtemp);
                }
            	
            }

        for (i=0;i<array.length;i++) {
        	array[i]=array[i]/N;
        }
        return array;
    } 
    
    /**
     * Copies every short into result and transforms it there. result must be at least dataI.length
     * long, and because the types differ the input is always separate from the output.
     */
    public static float [] calculateFft (short[] dataI, float[] result) {
    	float array[] = result; // array will contain the DFT
    	float wtemp, theta, Wj_r, Wj_i, Wjk_r, Wjk_i, tempr, tempi;
    	int i, j, k, kd, idx, ti, tj, m, id, N;
    	
		int nm = (int)(Math.log(array.length/2)/Math.log(2));
		for (i=0, N=1<<nm; i<dataI.length; i++) {
			array[i] = dataI[i];
		}
    	
        for (kd=1, j=1; j<array.length/2; j=j+1) {
        	if(j<kd) {
        		ti = j-1;
        		tj = kd-1;
                tempr = array[2*(tj)];
                array[2*(tj)] = array[2*(ti)];
                array[2*(ti)] = tempr;
                tempr = array[2*(tj)+1];
                array[2*(tj)+1] = array[2*(ti)+1];
                array[2*(ti)+1] = tempr;
        	}
        	// bit reverse counter
            k=array.length/4;
            while((k>=1)&&(k<kd)) {
            	kd=kd-k;
            	k=k/2;
            }
            kd=kd+k;
        }
        	
        for(m=1;m<=nm; m++) {
            id=(1<<m);
            	for(k=0, Wjk_r=1, Wjk_i=0, theta=(float)(PI/(id/2)), Wj_r = (float)cos(theta), Wj_i = (float)sin(theta), kd=id/2; k<kd; k=k+1) {
                	for(i=k; i<N; i=i+id) {
                		idx=i+kd;
                		tempr = (Wjk_r*array[2*idx])-(Wjk_i*array[2*idx+1]);
                		tempi = (Wjk_r*array[2*idx+1])+(Wjk_i*array[2*idx]);
                		array[2*idx] = array[2*i]-tempr;
        				array[2*idx+1] = array[2*i+1]-tempi;
                		array[2*i] = array[2*i]+tempr;
                		array[2*i+1] = array[2*i+1]+tempi;
                	}
                	wtemp = Wjk_r;
                	Wjk_r = (Wj_r*Wjk_r) - (Wj_i*Wjk_i); 
                	Wjk_i = (Wj_r*Wjk_i) + (Wj_i*wtemp);
                }
            	
            }

        for (i=0;i<array.length;i++) {
        	array[i]=array[i]/N;
        }
        return array;
    }
    
    /**
     * Transforms a fresh copy and returns one dB value per complex point, so the output has
     * dataI.length/2 entries.
     */
    public static float [] calculateFftPowers (float[] dataI) {
    	float array[];
    	int i,n;
    	
    	array = calculateFft(dataI);
    	
    	// Convert the FFT output to dB powers
    	float[] powers = new float[dataI.length/2];
    	
    	// The first loop fills the front with the lower half of the bins in reverse, and the
    	// second fills the back with the upper half in reverse. For 8 bins the output order is
    	// 3,2,1,0,7,6,5,4.
    	for(i = (powers.length/2) - 1, n = 0; i >= 0; i--, n++) {
			float iSquared = array[(2 * i) + 0] * array[(2 * i) + 0];
			float qSquared = array[(2 * i) + 1] * array[(2 * i) + 1];
			// Power is 10·log10(re²+im²): re=3 and im=4 give 10·log10(25) ≈ 13.98 dB, and a zero
			// bin gives negative infinity.
			powers[n] = (float) (Math.log10(iSquared + qSquared) * 10);
    	}
    	
    	for(i = powers.length - 1; i >= (powers.length / 2); i--, n++) {
			float iSquared = array[(2 * i) + 0] * array[(2 * i) + 0];
			float qSquared = array[(2 * i) + 1] * array[(2 * i) + 1];
			powers[n] = (float) (Math.log10(iSquared + qSquared) * 10);
    	}
    	
    	return powers;
    }
    
    /**
     * Variant that allocates nothing: the caller sizes powers, and result must hold at least
     * 2·powers.length entries because bins up to powers.length−1 are read. It returns the same
     * powers array it was given.
     */
    public static float [] calculateFftPowers (float[] dataI, float[] result, float[] powers) {
    	float array[];
    	int i,n;
    	
    	array = calculateFft(dataI, result);
    	
    	// Convert the FFT output to dB powers
    	
    	for(i = (powers.length/2) - 1, n = 0; i >= 0; i--, n++) {
			float iSquared = array[(2 * i) + 0] * array[(2 * i) + 0];
			float qSquared = array[(2 * i) + 1] * array[(2 * i) + 1];
			powers[n] = (float) (Math.log10(iSquared + qSquared) * 10);
    	}
    	
    	for(i = powers.length - 1; i >= (powers.length / 2); i--, n++) {
			float iSquared = array[(2 * i) + 0] * array[(2 * i) + 0];
			float qSquared = array[(2 * i) + 1] * array[(2 * i) + 1];
			powers[n] = (float) (Math.log10(iSquared + qSquared) * 10);
    	}
    	
    	return powers;
    }
    
    /**
     * Short-input version of the allocating power calculation, with the same bin order and dB
     * scale.
     */
    public static float [] calculateFftPowers (short[] dataI) {
    	float array[];
    	int i,n;
    	
    	array = calculateFft(dataI);
    	
    	// Convert the FFT output to dB powers
    	float[] powers = new float[dataI.length/2];
    	
    	for(i = (powers.length/2) - 1, n = 0; i >= 0; i--, n++) {
			float iSquared = array[(2 * i) + 0] * array[(2 * i) + 0];
			float qSquared = array[(2 * i) + 1] * array[(2 * i) + 1];
			powers[n] = (float) (Math.log10(iSquared + qSquared) * 10);
    	}
    	
    	for(i = powers.length - 1; i >= (powers.length / 2); i--, n++) {
			float iSquared = array[(2 * i) + 0] * array[(2 * i) + 0];
			float qSquared = array[(2 * i) + 1] * array[(2 * i) + 1];
			powers[n] = (float) (Math.log10(iSquared + qSquared) * 10);
    	}
    	
    	return powers;
    }
    
    /**
     * Short-input version that writes into caller-supplied result and powers arrays, with the same
     * sizing rule as the float variant.
     */
    public static float [] calculateFftPowers (short[] dataI, float[] result, float[] powers) {
    	float array[];
    	int i,n;
    	
    	array = calculateFft(dataI, result);
    	
    	// Convert the FFT output to dB powers
    	
    	for(i = (powers.length/2) - 1, n = 0; i >= 0; i--, n++) {
			float iSquared = array[(2 * i) + 0] * array[(2 * i) + 0];
			float qSquared = array[(2 * i) + 1] * array[(2 * i) + 1];
			powers[n] = (float) (Math.log10(iSquared + qSquared) * 10);
    	}
    	
    	for(i = powers.length - 1; i >= (powers.length / 2); i--, n++) {
			float iSquared = array[(2 * i) + 0] * array[(2 * i) + 0];
			float qSquared = array[(2 * i) + 1] * array[(2 * i) + 1];
			powers[n] = (float) (Math.log10(iSquared + qSquared) * 10);
    	}
    	
    	return powers;
    }    
    
    /**
     * Updates average in place as an exponential moving average: alpha 1 replaces it with instant
     * and alpha 0 leaves it unchanged. instant needs at least average.length entries.
     */
    public static void calculateFftAveragePowers(float[] instant, float[] average, float alpha) {
    	for(int i = 0; i < average.length; i++) {
    		average[i] = (instant[i]*alpha) + (average[i]*(1-alpha));
    	}
    }
    
    /**
     * Scalar form of the same blend: with alpha 0.25, instant 10 and average 2, the result is 2.5
     * + 1.5 = 4.
     */
    public static float calculateAverage(float instant, float average, float alpha) {
    	return (instant*alpha) + (average*(1-alpha));
    }
}
