/*
 * Checked exception for a failed command that records whether the failure was a negative reply.
 * The message-only constructor sets this flag to true, and both constructors that take a cause set
 * it to false.
 */
package com.telvovan.io;

@SuppressWarnings("serial")
public class CommandFailedException extends Exception { 
  
  protected boolean negativeReply = true;
  
  public CommandFailedException(String msg) {
    super(msg);
    this.negativeReply = true;
  }
  
  public CommandFailedException(String msg, Throwable cause) { 
    super(msg, cause);
    this.negativeReply = false;
  }

  public CommandFailedException(Throwable cause) {
    super(cause);
    this.negativeReply = false;
  }
  
  public boolean isNegativeReply() {
    return this.negativeReply;
  }

}
