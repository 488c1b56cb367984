/*
 * A callback that receives a remote command's output line by line, with stdout and stderr
 * delivered separately.
 */
package com.telvovan.ssh;

public interface SSHCommandOutputHandler {
	public void handleStandardOut(String line);
	public void handleStandardError(String line);
}
