package com.telvovan.sa;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton that provides an interface for performing native operations found in C libraries
 */
public class CommonNative {

	public static final String TAG = "CommonNative";

	private static volatile CommonNative instance = null;
	
	private static ReentrantLock instanceLock = new ReentrantLock();
	
	private CommonNative() {}

	// Lazily creates the one and only instance, guarded by a lock
	public static CommonNative getInstance() {
		
		if (instance == null) {
			
			instanceLock.lock();
			
			try {
				// Second check under the lock stops two threads that both saw null from creating
				// two instances.
				if (instance == null) {
					instance = new CommonNative();
					Log.d(TAG, "Created instance of CommonNative");
				}
			}
			finally {
				// Released in finally so a throwing constructor cannot leave the lock held.
				instanceLock.unlock();
			}
		}
		
		return instance;
	}

	/*
	 *  Listed below are the method prototypes for the various C functions 
	 *  to be used when talking to the NDK compiled code
	 */

	public native float[] calculateFft(float[] inputDataArray);
	public native float[] calculateFftPowers(float[] inputDataArray);
	
	static {
		// Runs on class load; the native methods cannot be called unless this library loads.
		System.loadLibrary("hello-jni");
	}

}
