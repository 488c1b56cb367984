/*
 * Callback that receives one block of IQ samples as a short array.
 */
package com.telvovan.sa.fmcgu;

public interface FMCGUIQHandler {

	public void handleIQ(short[] iq);
	
}
