package com.telvovan.io;

/**
 * Thrown when a connection to a source or radio cannot be made.
 */
@SuppressWarnings("serial")
public class ConnectionFailedException extends Exception {

  public ConnectionFailedException(String msg) {
    super(msg);
  }

  public ConnectionFailedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
