package com.telvovan.sa.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telvovan.mobile.sa.DataControllerProvider;
import com.telvovan.sa.util.SweepController;
import com.telvovan.tech.rf.FFTDataController;
import com.telvovan.tech.rf.IQHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioClient 
	implements Runnable, DataControllerProvider, FFTDataController
{

	/**
	 * Passed to AudioRecord as its internal buffer size in bytes.
	 */
	public static final int BUFFER_SIZE = 88200;
	
	protected IQHandler iqHandler = null;
	protected AudioRecord recorder = null;
	/**
	 * Written by close() on the caller's thread and read by the loop on the pool thread, so
	 * volatile makes the change visible there.
	 */
	protected volatile boolean running = false;
	protected ExecutorService pool;
	
	int fftSize = 1024;
	
	public AudioClient(IQHandler iqHandler)
	{
		this.iqHandler = iqHandler;
		
		pool = Executors.newSingleThreadExecutor();
	}
	
	public void start()
	{
		// Because of this guard, repeated start() calls while running submit run() only once.
		if(!running)
		{
			running = true;
			pool.submit(this);
		}
		
	}
	
    @Override
    public void run()
    {
		// close() may clear the flag before the pool thread starts; returning here avoids opening
		// the recorder at all.
		if(!running)
		{
			return;
		}
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				BUFFER_SIZE);
		
		try
        {
        	short[] audioData = new short[fftSize];
  			short iq[] = new short[audioData.length*2];
  			
  			if(iqHandler != null)
  	        {
  				iqHandler.setConfiguration(getCenterFrequency(), getSampleRate());
  	        	
  	        }
  			
  			while(running)
  			{
  				// setFftSize() can change fftSize between reads; both buffers are then rebuilt to
  				// the new length before the next read.
  				if((audioData == null) || (audioData.length != fftSize)) 
  				{
  					audioData = new short[fftSize];
  					iq = new short[audioData.length*2];
  			    }

  				// Recording is started and stopped around each read, so every block is a fresh
  				// capture of audioData.length samples.
  				recorder.startRecording();
  				recorder.read(audioData, 0, audioData.length);
  				recorder.stop();
  				
  				//convert to fake iq
  				for (int i=0; i<audioData.length; ++i) 
  				{
  					iq[i*2 + 0] = audioData[i];
  					iq[i*2 + 1] = 0;
  				}
        		
        		if(iqHandler != null)
        		{
        			iqHandler.setIq(iq);
        		}
        	}
        }
        finally
        {
        	try
        	{
        		// The nested finally means release() still runs if stop() throws.
        		recorder.stop();
        	}
        	finally
        	{
        		recorder.release();
        	}
        }
    }
	
	@Override
	public boolean isConnected() 
	{
		return running;
	}

	@Override
	public void close() 
	{
		// The loop sees the cleared flag only after its current read returns; stopping the
		// recorder below ends that read sooner, and any exception from it is ignored.
		running = false;
		
		//Stop the recorder immediately
		try
	    {
	    	recorder.stop();	
	    }
	    catch(Exception ex) {}
		
	}

	@Override
	public FFTDataController getController() 
	{
		return this;
	}
	
	@Override
	public void setPaused(boolean paused) 
	{
	}
	
	@Override
	public long getCenterFrequency() 
	{
		return 11025;
	}
	
	@Override
	public int getFftSize() 
	{
		return fftSize;
	}
	
	@Override
	public long getSampleRate() 
	{
		return 22050;
	}
	
	@Override
	public void setCenterFrequency(long centerFrequency) 
	{
	}

	@Override
	public void setFftSize(int fftSize) 
	{
		this.fftSize = fftSize;
	}

	@Override
	public void setSampleRate(long sampleRate) 
	{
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
