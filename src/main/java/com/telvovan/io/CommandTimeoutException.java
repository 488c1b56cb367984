/*
 * Timeout form of a failed command. The no-argument and message-only constructors mark it as a
 * negative reply, while the constructors taking a cause keep the parent's false flag.
 */
package com.telvovan.io;

@SuppressWarnings("serial")
public class CommandTimeoutException extends CommandFailedException {
  
  public CommandTimeoutException() {
    super("Command Timed Out");
    this.negativeReply = true;
  }
  
  public CommandTimeoutException(String msg ) {
    super(msg);
    this.negativeReply = true;
  }
  
  public CommandTimeoutException(Throwable cause) {
    super(cause);
  }
  
  public CommandTimeoutException(String msg, Throwable cause) { 
    super(msg, cause);
  }

}
