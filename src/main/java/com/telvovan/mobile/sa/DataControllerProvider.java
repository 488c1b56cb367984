/*
 * Contract each data source meets so connection code can query, pause and close it.
 */
package com.telvovan.mobile.sa;

import com.telvovan.tech.rf.FFTDataController;

public interface DataControllerProvider 
{
	public boolean isConnected();
	public void setPaused( boolean paused );
	public FFTDataController getController();
	public void close();
}
