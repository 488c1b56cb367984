package com.telvovan.sa;

/** Contains boolean values that control logging available for the application */
public class Debug {

	/**
	 * These compile-time constants are inlined, so changing them means recompiling every class
	 * that reads them.
	 */
	public static final boolean LOG = true;			// Generate log messages
	public static final boolean TIMING = false;		// Generate timing logs
}
