package com.telvovan.era.capture;

/**
 * Receives the progress of a capture run by MatchstiqRxSamplesTask.
 */
public interface CaptureRequester
{
	public void handleCaptureStarting();
	
	public void handleMajorStatus(String status);
	
	public void handleCommandOutput(String line, boolean error);
	
	/**
	 * @param normal true when the capture finished, false when it failed
	 * @param errorMessage the reason when it failed
	 */
	public void handleCaptureEnded(boolean normal, String errorMessage);
}
