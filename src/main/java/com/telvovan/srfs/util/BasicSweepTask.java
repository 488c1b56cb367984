/*
 * Sweeps a signal source's center frequency from start towards end on one background thread,
 * pausing dwellTime milliseconds at each step. start submits this task to a single-thread pool,
 * and stop only clears the volatile running flag, which the loop checks after each dwell.
 */
package com.telvovan.srfs.util;

import com.telvovan.sa.util.SweepController;
import com.telvovan.srfs.client.source.signal.SignalSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BasicSweepTask implements Runnable, SweepController {
	
	protected SignalSource signalSource = null;
	/**
	 * By default the step is half the sample rate, so each window overlaps the previous one by
	 * half.
	 */
	protected long start = 300000000l, end = 1000000000l, sampleRate = 28000000l, stepSize = 14000000l;
	protected long dwellTime = 120;
	protected volatile boolean running = false;
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	
	public BasicSweepTask(SignalSource signalSource) {
		this.signalSource = signalSource;
	}
	
	@Override
	public void setStartFrequency(long freq) {
		this.start = freq;
	}
	
	@Override
	public long getStartFrequency() {
		return this.start;
	}
	
	@Override
	public void setEndFrequency(long freq) {
		this.end = freq;
	}
	
	@Override
	public long getEndFrequency() {
		return this.end;
	}
	
	/**
	 * Keeps stepSize no larger than sampleRate; for example, a rate of 10000000 with a step of
	 * 14000000 lowers the step to 10000000.
	 */
	@Override
	public void setSampleRate(long rate) {
		this.sampleRate = rate;
		
		//Step size can't be bigger than sample rate
		if(sampleRate < stepSize)
			stepSize = sampleRate;
	}
	
	@Override
	public long getSampleRate() {
		return this.sampleRate;
	}
	
	/**
	 * Raises sampleRate instead of rejecting the step; for example, a step of 40000000 lifts the
	 * rate to 40000000.
	 */
	@Override
	public void setStepSize(long size) {
		this.stepSize = size;
		
		//Sample rate can't be smaller than step size
		if(stepSize > sampleRate)
			sampleRate = stepSize;
	}
	
	@Override
	public long getStepSize() {
		return this.stepSize;
	}
	
	public void setDwellTime(long ms) {
		this.dwellTime = ms;
	}
	
	public long getDwellTime() {
		return this.dwellTime;
	}
	
	@Override
	public void start() {
		if(!running) {
			running = true;
			pool.submit(this);
		}
	}
	
	@Override
	public void stop() {
		running = false;
	}
	
	@Override
	public boolean isRunning() {
		return running;
	}
	
	@Override
	public void run() {
		try {
			//Set the sample rate to something we can use
			signalSource.getCommandClient().setSampleRate(sampleRate);
			
			long currentFreq = start;
			
			// The loop also ends when the source's port goes inactive.
			while(running && signalSource.isPortActive()) {
				//Set the current center frequency
				signalSource.getCommandClient().setCenterFrequency(currentFreq);
				
				//Wait until the dwell time expires
				try { Thread.sleep(dwellTime); } catch(Exception e) { }
				
				//Increment to the next current frequency...
				currentFreq += stepSize;
				
				// Wraps back to start once the window's lower edge passes end. With the defaults
				// the centers run 300000000, 314000000 and so on; 1014000000 is still tuned, and
				// 1028000000 wraps.
				if((currentFreq - (sampleRate / 2)) > end) {
					currentFreq = start;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Also cleared after an exception or an inactive port, so that isRunning is accurate and
		// start can submit again.
		running = false;
	}
	
}
