/*
 * Links a spectrum-analyzer view to a remote SRFS client. connect() reads the starting center
 * frequency and sample rate into caches, keeps them current from property-change events, and
 * starts an IQ poller that feeds the view. Frequency and rate changes from the view are queued and
 * applied on a single-thread executor, so a burst of requests collapses to the latest value. A
 * sweep task on its own executor stops the poller and steps the center frequency across a range,
 * pushing IQ blocks to the view. When the sweep ends, it reapplies the saved configuration and
 * restarts the poller. close() stops the sweep and queues teardown behind any pending commands.
 */
package com.telvovan.sa.controller;

import android.os.SystemClock;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.ConnectionFailedException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.mobile.sa.DataControllerProvider;
import com.telvovan.mobile.sa.DataViewBinder;
import com.telvovan.sa.util.SweepController;
import com.telvovan.srfs.client.SimpleSrfsClient;
import com.telvovan.srfs.client.SrfsClient;
import com.telvovan.srfs.client.source.signal.BasicRxConfig;
import com.telvovan.tech.rf.FFTDataController;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQPoller;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncSrfsController implements DataControllerProvider {

	protected DataViewBinder saView = null;
	protected SimpleSrfsClient srfsClient = null;
	/**
	 * Single-thread executor that runs every queued frequency and rate command and the final
	 * teardown in order. Once it is shut down, close() returns early and a finishing sweep does
	 * not restart the poller.
	 */
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	protected AsyncSrfsFFTDataController fftDataController = null;
	protected IQPoller iqPoller = null;
	/**
	 * -1 until connect() reads the client. After that, the property listener and the queued
	 * setters keep it current.
	 */
	protected long centerFrequencyCache = -1;
	protected long sampleRateCache = -1;
	protected ConnectionRequester<DataControllerProvider> connectionRequester = null;
	protected SrfsAsyncSweepTask sweepTask = null;
	/**
	 * Snapshot taken by setupSweep. It stays unchanged, and is null before the first successful
	 * read, if that read fails.
	 */
	protected BasicRxConfig preSweepConfig = null;

	public AsyncSrfsController(DataViewBinder saView, SimpleSrfsClient srfsClient) {
		this.srfsClient = srfsClient;
		this.saView = saView;
	}

	public AsyncSrfsController(DataViewBinder saView, String address, int port) {
		this(saView, new SimpleSrfsClient(address, port));
	}

	public void setConnectionRequester(ConnectionRequester<DataControllerProvider> connectionRequester) {
		this.connectionRequester = connectionRequester;
	}

	public SimpleSrfsClient getClient() {
		return this.srfsClient;
	}

	/**
	 * Only disconnects are forwarded to the outer requester. The outer handleConnected is called
	 * at the end of this method, once the view and poller are ready.
	 */
	public void connect() throws com.telvovan.io.ConnectionFailedException {
		srfsClient.setConnectionRequester(new ConnectionRequester<SrfsClient>() {
			@Override
			public void handleConnected(SrfsClient source) {

			}

			@Override
			public void handleDisconnected(boolean normal, String status) {
				if (connectionRequester != null) {
					connectionRequester.handleDisconnected(normal, status);
				}
			}
		});

		/*
		 * Make sure to connect and initialize the cached frequencies.
		 */
		srfsClient.connect();
		try {
			this.centerFrequencyCache = srfsClient.getCenterFrequency();
			this.sampleRateCache = srfsClient.getSampleRate();

		} catch (CommandFailedException e1) {
			// Close errors are swallowed and the read failure is rethrown as a connection failure,
			// so callers see one exception type.
			try {
				srfsClient.close();
			} catch (Exception e2) {
			}
			throw new ConnectionFailedException("Unable to read initial configuration");
		}

		srfsClient.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String pn = evt.getPropertyName();
				// Names are matched ignoring case. Each update pushes both cached values to the
				// view, pairing the new value with the other one's current cache.
				if (pn.equalsIgnoreCase("centerFrequencyProperty")) {
					final long centerFrequency = (Long) evt.getNewValue();
					AsyncSrfsController.this.centerFrequencyCache = centerFrequency;
					saView.setConfiguration(centerFrequencyCache, sampleRateCache);
				} else if (pn.equalsIgnoreCase("sampleRateProperty")) {
					final long sampleRate = (Long) evt.getNewValue();
					AsyncSrfsController.this.sampleRateCache = sampleRate;
					saView.setConfiguration(centerFrequencyCache, sampleRateCache);
				}
			}
		});

		// Created only after a successful connect, so getController and getSweepController return
		// null before then.
		fftDataController = new AsyncSrfsFFTDataController();
		sweepTask = new SrfsAsyncSweepTask();

		saView.setControllerProvider(this);
		saView.setConfiguration(centerFrequencyCache, sampleRateCache);
		iqPoller = new IQPoller(this.saView);
		iqPoller.start(srfsClient);

		if (connectionRequester != null) {
			connectionRequester.handleConnected(this);
		}
	}

	@Override
	public FFTDataController getController() {
		return fftDataController;
	}

	@Override
	public void setPaused(boolean paused) {

	}

	@Override
	public boolean isConnected() {
		return srfsClient != null && srfsClient.isConnected();
	}

	@Override
	public void close() {
		// Makes a second close() a no-op.
		if (pool.isShutdown()) {
			return;
		}
		// stop() only clears the flag, so the sweep loop exits at its next check. Shutting down
		// its pool lets that task finish but accepts no new one.
		if (sweepTask != null) {
			sweepTask.stop();
			sweepTask.pool.shutdown();
		}
		// Teardown is queued behind any pending frequency or rate commands. The shutdown that
		// follows still lets this task run.
		pool.submit(new Runnable() {
			@Override
			public void run() {
				if (iqPoller != null) {
					iqPoller.stop();
				}
				try {
					srfsClient.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		pool.shutdown();
	}

	protected void setupSweep(SrfsAsyncSweepTask task) {
		try {
			this.preSweepConfig = getClient().getConfiguration();
		} catch (Exception e) {
		}
	}

	/**
	 * Reapplies the saved configuration, then overrides frequency and rate with what the view
	 * displays. Any failure silently skips the remaining steps.
	 */
	protected void finalizeSweep(SrfsAsyncSweepTask task) {
		try {
			final long cf = this.saView.getFFTView().getDisplayCenterFrequency();
			final long sr = this.saView.getFFTView().getDisplaySampleRate();
			getClient().setConfiguration(preSweepConfig);
			getClient().setCenterFrequency(cf);
			getClient().setSampleRate(sr);
		} catch (Exception e) {
		}
	}

	protected class AsyncSrfsFFTDataController implements FFTDataController {

		LinkedBlockingQueue<Long> centerQueue = new LinkedBlockingQueue<Long>();
		LinkedBlockingQueue<Long> rateQueue = new LinkedBlockingQueue<Long>();

		public AsyncSrfsFFTDataController() {

		}

		@Override
		public void setCenterFrequency(long centerFrequency) {
			// Requests are ignored while a sweep runs, so view changes cannot retune the device
			// under the sweep.
			if (sweepTask == null || !sweepTask.isRunning()) {
				try {
					centerQueue.put(centerFrequency);
				} catch (Exception e) {
				}
				// Each call submits one task, and a task drains everything queued and applies only
				// the last value. For example, with 100, 200 and 300 queued before the first task
				// runs, it sets 300 and the other two tasks find the queue empty.
				pool.submit(new Runnable() {

					@Override
					public void run() {
						try {
							if (!centerQueue.isEmpty()) {
								final int cap = centerQueue.size();
								final ArrayList<Long> list = new ArrayList<Long>(cap);
								centerQueue.drainTo(list, cap);
								final long mostRecent = list.get(list.size() - 1);

								try {
									srfsClient.setCenterFrequency(mostRecent);
									// Cache and view change only after the client accepts the
									// value. On failure the old cache stays.
									centerFrequencyCache = mostRecent;
									saView.setConfiguration(centerFrequencyCache, sampleRateCache);
								} catch (CommandFailedException cfe) {
									System.err.println("Failed to set center frequency: " + cfe);
								}

								// If more values arrived during the command, wait 300 ms before
								// the next queued task applies them, throttling device commands.
								if (!centerQueue.isEmpty()) {
									try {
										Thread.sleep(300);
									} catch (Exception e) {
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			}
		}

		@Override
		public long getCenterFrequency() {
			return centerFrequencyCache;
		}

		@Override
		public void setSampleRate(long sampleRate) {

			if (sweepTask == null || !sweepTask.isRunning()) {
				try {
					rateQueue.put(sampleRate);
				} catch (Exception e) {
				}
				// Same coalescing as setCenterFrequency, but without an outer catch, so an
				// unexpected exception ends only this task.
				pool.submit(new Runnable() {

					@Override
					public void run() {
						if (!rateQueue.isEmpty()) {
							final int cap = rateQueue.size();
							final ArrayList<Long> list = new ArrayList<Long>(cap);
							rateQueue.drainTo(list, cap);
							final long mostRecent = list.get(list.size() - 1);

							try {
								srfsClient.setSampleRate(mostRecent);
								sampleRateCache = mostRecent;
								saView.setConfiguration(centerFrequencyCache, sampleRateCache);
							} catch (CommandFailedException cfe) {
								System.err.println("Failed to set sample rate: " + cfe);
							}

							if (!rateQueue.isEmpty()) {
								try {
									Thread.sleep(300);
								} catch (Exception e) {
								}
							}
						}
					}

				});
			}
		}

		@Override
		public long getSampleRate() {
			return sampleRateCache;
		}

		@Override
		public void setFftSize(int fftSize) {
			srfsClient.setPolledIqBlockSize(fftSize);
		}

		@Override
		public int getFftSize() {
			return srfsClient.getPolledIqBlockSize();
		}

		@Override
		public boolean isSweepSupported() {
			return true;
		}

		@Override
		public SweepController getSweepController() {
			return sweepTask;
		}

	}

	protected class SrfsAsyncSweepTask implements Runnable, SweepController {

		/**
		 * Defaults sweep from 300,000,000 to 1,000,000,000 at rate 28,000,000, step 14,000,000 and
		 * a dwell of 1000 ms.
		 */
		protected long start = 300000000L, end = 1000000000L, sampleRate = 28000000L, stepSize = 14000000L, dwellTime = 1000L;
		protected volatile boolean running = false;
		protected ExecutorService pool = Executors.newSingleThreadExecutor();

		/**
		 * run() resets this to start each time a sweep begins.
		 */
		protected long currentFreq = start;

		public SrfsAsyncSweepTask() {

		}

		@Override
		public void setStartFrequency(long start) {
			this.start = start;
		}

		@Override
		public long getStartFrequency() {
			return this.start;
		}

		@Override
		public void setEndFrequency(long end) {
			this.end = end;
		}

		@Override
		public long getEndFrequency() {
			return this.end;
		}

		/**
		 * Keeps stepSize at or below sampleRate. For example, rate 10,000,000 with step 14,000,000
		 * lowers the step to 10,000,000.
		 */
		@Override
		public void setSampleRate(long sampleRate) {
			this.sampleRate = sampleRate;
			if (this.sampleRate < this.stepSize) {
				stepSize = this.sampleRate;
			}
		}

		@Override
		public long getSampleRate() {
			return this.sampleRate;
		}

		/**
		 * Raises the rate to match a larger step. Because step never exceeds rate, neighbouring
		 * windows touch or overlap.
		 */
		@Override
		public void setStepSize(long stepSize) {
			this.stepSize = stepSize;
			if (this.stepSize > this.sampleRate) {
				sampleRate = this.stepSize;
			}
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
			// No-op while a sweep is running or queued.
			if (!running) {
				// The flag is set before submitting, so a second start() before the task runs
				// queues nothing.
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

		public long getCurrentCenterFrequency() {
			return currentFreq;
		}

		public long getCurrentSampleRate() {
			return this.sampleRate;
		}

		@Override
		public void run() {
			// The poller is stopped so the sweep alone reads IQ from the client.
			AsyncSrfsController.this.iqPoller.stop();
			
			try {
				setupSweep(this);
				// The rate is sent once per sweep. A later setSampleRate changes block labels and
				// the wrap test, but not the device, while stepSize changes take effect at the
				// next step.
				srfsClient.setSampleRate(sampleRate);
				currentFreq = start;
				while (running && isConnected()) {
					srfsClient.setCenterFrequency(currentFreq);
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					}
					
					final long startTime = SystemClock.elapsedRealtime();
					// Grabs blocks for dwellTime ms at each frequency. stop() cuts the dwell
					// short.
					while (SystemClock.elapsedRealtime() - startTime < dwellTime && running) {
						IQBlock block = srfsClient.grabIQ();
						if (block != null) {
							if (block.isConfigurationAvailable()) {
								saView.setIq(block);
							} else {
								// Blocks without their own configuration are labelled with the
								// sweep's current frequency and rate.
								saView.setIq(new IQBlock(currentFreq, sampleRate, block.getIq()));
							}
						}
					}
					currentFreq += stepSize;
					// Wraps once the window's lower edge passes end. With the defaults, centers go
					// 300,000,000, 314,000,000 … 1,014,000,000 (lower edge exactly 1,000,000,000,
					// so kept). Then 1,028,000,000 wraps back to 300,000,000.
					if (currentFreq - sampleRate/2 > end) {
						currentFreq = start;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					finalizeSweep(this);
				} catch (Exception e) {
				}
				// The poller restarts only if the controller has not been closed.
				if (!AsyncSrfsController.this.pool.isShutdown()) {
					iqPoller.start(srfsClient);
				}
			}
			
			// Clearing the flag here lets a sweep that ended by disconnect or exception be started
			// again.
			running = false;
		}

	}

}
