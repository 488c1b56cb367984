/*
 * Checked exception carrying a message, a cause, or both.
 */
package com.telvovan.sa.rush;

public class RushCommandFailedException extends Exception {
	public RushCommandFailedException(String s) {
		super(s);
	}

	public RushCommandFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public RushCommandFailedException(Throwable cause) {
		super(cause);
	}
}
