package com.telvovan.sa.sim;

import com.telvovan.mobile.sa.DataControllerProvider;
import com.telvovan.tech.rf.FFTDataController;
import com.telvovan.tech.rf.FFTHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simulates periodically calling the delegate on a background task
 * to simulate UI threading of a driver.
 * 
 * A standalone program should be able to just use the simulator
 * by itself.
 * 
 *
 */
public class BasicFFTSimulatorTask implements Runnable, DataControllerProvider {
	
	/**
	 * May be null, in which case frames are never generated.
	 */
	protected FFTHandler requester = null;
	protected BasicFFTSimulator controller = null;
	protected long period = 30L;
	protected volatile boolean running = false;
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	protected boolean paused = false;
	
	public BasicFFTSimulatorTask(FFTHandler requester) {
		this.requester = requester;
		controller = new BasicFFTSimulator();
	}
	
	/* (non-Javadoc)
	 * @see com.telvovan.mobile.sa.DataControllerProvider#getController()
	 */
	@Override
	public FFTDataController getController() {
		return controller;
	}

	/**
	 * The flag is set before submitting, so isConnected() is true immediately.
	 */
	public void start() {
		if (!running) {
			System.out.println("Starting BasicFFTSimulatorTask");
			running = true;
			pool.submit(new Runnable() {
				@Override
				public void run() {
					loop();
				}
			});
		}
	}
	
	public void stop() {
		// Only clears the flag. The loop ends after its current sleep, and the executor thread
		// stays available for a later start().
		running = false;
	}
	
	/* (non-Javadoc)
	 * @see com.telvovan.mobile.sa.DataControllerProvider#setPaused(boolean)
	 */
	@Override
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public boolean isConnected() {
		return running;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		System.out.println("Starting BasicFFTSimulator:run()");
		running = true;
		loop();
	}

	private void loop() {
		while(running) {
			// Pausing skips generation but keeps looping, so isConnected() stays true.
			if (requester != null && !paused) {
				requester.handleFft(controller.getCenterFrequency(), controller.getSampleRate(), controller.generateFft());
			}
			try {
				// Frames arrive roughly every 30 ms plus generation time, on the executor thread.
				Thread.sleep(period);
			} catch (Exception e) {}
		}
	}

	/* (non-Javadoc)
	 * @see com.telvovan.mobile.sa.DataControllerProvider#close()
	 */
	@Override
	public void close() {
		stop();
		pool.shutdown();
	}

}
