/*
 * Streams synthetic IQ samples from an FMCTestClient to an attached IQ handler on one background
 * thread, acting as the data controller for itself. start() submits run() to the single-thread
 * executor once; run() pushes the center frequency and sample rate to the handler, then loops,
 * grabbing a block every period milliseconds unless paused, until stop() clears running. Frequency
 * and rate depend only on the client's sample data type, and their setters change nothing. close()
 * ends the loop and shuts the executor down.
 */
package com.telvovan.sa.test;

import android.content.Context;

import com.telvovan.mobile.sa.DataControllerProvider;
import com.telvovan.sa.util.SweepController;
import com.telvovan.tech.rf.FFTDataController;
import com.telvovan.tech.rf.FFTHandler;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FMCTestClientTask implements Runnable,
	DataControllerProvider, FFTDataController
{
	protected boolean paused = false;
	protected FFTHandler fftHandler = null;
	protected IQHandler iqHandler = null;
	/**
	 * Volatile so a stop() from another thread ends the loop in run().
	 */
	protected volatile boolean running = false;
	protected long period = 10;
	protected FMCTestClient testClient = null;
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
		
	public FMCTestClientTask(Context context)
	{
		testClient = new FMCTestClient(context);
	}
	
	public FMCTestClientTask(Context context, FMCTestClient.SampleDataType type)
	{
		testClient = new FMCTestClient(context, type);
	}
	
	public void setIqHandler(IQHandler iqHandler)
	{
		this.iqHandler = iqHandler;
	}
	
	public void start()
	{
		if (!running)
		{
			running = true;
			pool.submit(this);
		}
	}
	
	public void stop()
	{
		running = false;
	}
	
	@Override
	public boolean isConnected()
	{
		return running;
	}

	@Override
	public void run()
	{
		// Covers a stop() that arrived before the executor started this task.
		if (!running)
		{
			return;
		}
		
		if (iqHandler != null)
		{
			iqHandler.setConfiguration(getCenterFrequency(), getSampleRate());
		}
		
		while (running)
		{
			// Samples are only grabbed while at least one handler is attached.
			if (iqHandler != null || fftHandler != null)
			{
				if (!paused)
				{
					short[] iq = testClient.grabIQ();
					if (iqHandler != null)
					{
						iqHandler.setIq(new IQBlock(getCenterFrequency(), 
								getSampleRate(), iq));
					}
				}
			}
			
			try
			{
				// Sleep exceptions are swallowed, so only running ends the loop.
				Thread.sleep(period);
			}
			catch (Exception ex) {}
		}
	}

	@Override
	public long getCenterFrequency()
	{
		// 880,000,000 for every type but TONE, which gives 462,470,000.
		long value = 880 * 1000 * 1000;
		switch (testClient.getSampleDataType())
		{
			case TONE:
				value = 462470 * 1000;
				break;
		}
		
		return value;
	}

	@Override
	public int getFftSize()
	{
		return 1024;
	}

	@Override
	public long getSampleRate()
	{
		// 2,000,000 for every type but TONE, which gives 4,000,000.
		long value = 2 * 1000 * 1000;
		switch (testClient.getSampleDataType())
		{
			case TONE:
				value = 4 * 1000 * 1000;
				break;
		}
		
		return value;
	}

	@Override
	public void setCenterFrequency(long centerFrequency)
	{
	}

	@Override
	public void setFftSize(int size)
	{
	}

	@Override
	public void setSampleRate(long sampleRate)
	{
	}

	@Override
	public void close()
	{
		stop();
		pool.shutdown();
	}

	@Override
	public FFTDataController getController()
	{
		return this;
	}

	@Override
	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	@Override
	public boolean isSweepSupported()
	{
		return false;
	}

	@Override
	public SweepController getSweepController()
	{
		return null;
	}

}
