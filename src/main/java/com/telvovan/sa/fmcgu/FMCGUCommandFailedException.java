/*
 * Checked exception for a failed command, carrying a message, an underlying cause, or both.
 */
package com.telvovan.sa.fmcgu;

@SuppressWarnings("serial")
public class FMCGUCommandFailedException extends Exception {

	public FMCGUCommandFailedException(String s) {
		super(s);
	}
	
	public FMCGUCommandFailedException(String s, Throwable t) {
		super(s,t);
	}

	public FMCGUCommandFailedException(Throwable t) {
		super(t);
	}
	
}
