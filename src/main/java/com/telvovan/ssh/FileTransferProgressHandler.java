/*
 * A callback that receives transfer progress as the fraction transferred over file size.
 */
package com.telvovan.ssh;

public interface FileTransferProgressHandler {
	public void handleProgress(double progress);
}
