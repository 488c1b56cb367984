/*
 * Adapts the asynchronous SRFS sweep to a Sidekiq radio. It overrides the task's sample rate and
 * step size, raises the start to the radio's minimum frequency, and swaps in a fixed view scaler
 * for the length of the sweep. It sets no filters or LNA, and it ignores setup failures without
 * reporting them.
 */
package com.telvovan.sa.controller;

import com.telvovan.mobile.sa.DataViewBinder;
import com.telvovan.srfs.client.SimpleSidekiqClient;
import com.telvovan.tech.rf.BasicFFTScaler;
import com.telvovan.tech.rf.FFTScaler;

public class AsyncSidekiqController extends AsyncSrfsController
{
	
	protected FFTScaler prevScaler = null;
	
    public AsyncSidekiqController(DataViewBinder saView, String address, int port)
    {
    	this(saView, new SimpleSidekiqClient(address, port));
    }
    
    public AsyncSidekiqController(DataViewBinder saView, SimpleSidekiqClient sidekiqClient)
    {
    	super(saView, sidekiqClient);
    }
    
    @Override
	public SimpleSidekiqClient getClient() 
    {
		return (SimpleSidekiqClient)srfsClient;
	}

    
    @Override
    protected void setupSweep(SrfsAsyncSweepTask task)
    {
    	super.setupSweep(task);
    	
    	// The current scaler is saved before the try, so finalizeSweep() can restore it even if a
    	// later step fails.
    	prevScaler = saView.getScaler();
		
    	try 
    	{
			saView.setScaler(new BasicFFTScaler(105.0f));
		
			task.sampleRate = 30000000;
			// The step is half the 30 MHz rate, so consecutive captures overlap by 15 MHz.
			task.stepSize = 15000000;
			
			//make sure we don't go below the radio's last known min
			if(task.start < getClient().getCenterFrequencyBounds().getMin())
			{
				task.start = getClient().getCenterFrequencyBounds().getMin();
			}
		} 
    	catch (Exception e) {}
    }
    
    
    @Override
	protected void finalizeSweep(SrfsAsyncSweepTask task)
	{
    	super.finalizeSweep(task);
    	saView.setScaler(prevScaler);
	}
}
