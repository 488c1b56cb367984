/*
 * A checked exception that carries a message and, optionally, the underlying cause.
 */
package com.telvovan.ssh;

public class BasicSSHException extends Exception {
	public BasicSSHException(String message) {
		super(message);
	}

	public BasicSSHException(String message, Throwable t) {
		super(message, t);
	}
}
