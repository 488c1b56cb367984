/*
 * Adapts the asynchronous SRFS sweep to a Matchstiq radio. Before a sweep, it saves the view's
 * scaler and installs a fixed one. It then overrides the task's rate and step, raises the start to
 * the radio's minimum frequency, and sets the preselect filter, low-pass bandwidth and front LNA.
 * After the sweep, it restores the pre-sweep radio configuration, runs the base finalisation and
 * puts the old scaler back.
 */
package com.telvovan.sa.controller;

import com.telvovan.mobile.sa.DataViewBinder;
import com.telvovan.srfs.client.SimpleMatchstiqClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;
import com.telvovan.tech.rf.BasicFFTScaler;
import com.telvovan.tech.rf.FFTScaler;

public class AsyncMatchstiqController extends AsyncSrfsController
{

	protected FFTScaler prevScaler = null;
	
    public AsyncMatchstiqController(DataViewBinder saView, String address, int port)
    {
    	this(saView, new SimpleMatchstiqClient(address, port));
    }
    
    public AsyncMatchstiqController(DataViewBinder saView, SimpleMatchstiqClient matchstiqClient)
    {
    	super(saView, matchstiqClient);
    }
    
    @Override
	public SimpleMatchstiqClient getClient() 
    {
		return (SimpleMatchstiqClient)srfsClient;
	}

    
    @Override
    protected void setupSweep(SrfsAsyncSweepTask task)
    {
    	// The base setup runs first, so the values assigned below replace whatever it put in the
    	// task.
    	super.setupSweep(task);
    	
    	prevScaler = saView.getScaler();
		
    	try 
    	{
			saView.setScaler(new BasicFFTScaler(105.0f));
		
			task.sampleRate = 28000000;
			// The step is half the sample rate, so each capture overlaps the previous one by 14
			// MHz.
			task.stepSize = 14000000;
			
			//make sure we don't go below the radio's last known min
			if(task.start < getClient().getCenterFrequencyBounds().getMin())
			{
				task.start = getClient().getCenterFrequencyBounds().getMin();
			}
			
			getClient().setPreselectFilter(MatchstiqRxCommandClient.PreselectFilter.PRESELECT_AUTO);
			getClient().setLowPassFilterBandwidth(14000000);
			getClient().setFrontLnaEnabled(true);
		} 
    	catch (Exception e) 
    	{
    		// The exception is only printed. The sweep continues with whichever settings were
    		// applied before the failure.
    		e.printStackTrace();
		}
    }
    
    
    @Override
	protected void finalizeSweep(SrfsAsyncSweepTask task)
	{
    	// The base restore sends only frequency and rate; the filters and LNA set above come back here.
    	try { getClient().setConfiguration((MatchstiqRxConfig)preSweepConfig); } catch (Exception e) {}
    	// The full configuration is restored first, before the base finalisation.
    	super.finalizeSweep(task);
    	saView.setScaler(prevScaler);
	}
}
