/*
 * Connects to an SRFS command server on a background thread and finds the first signal source
 * whose upper-cased name contains the configured name. It then picks FFT and/or IQ data sources
 * for that signal source, subscribing and rebinding them as needed. start() sets running and
 * queues startClient on fftPool. startClient builds one controller adapter, preferring FFT over
 * IQ, and while still running starts the data clients on their single-thread executors. Callers
 * needing the signal source block in waitForSignalSource, which startClient wakes through
 * signalSourceLock whether it succeeds or fails. Frequency and rate calls go to the controller if
 * one exists, else to the signal source's command client.
 */
package com.telvovan.srfs.client.old;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.sa.util.SweepController;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.data.fft.FFTSource;
import com.telvovan.srfs.client.source.data.fft.FFTSourceDataClient;
import com.telvovan.srfs.client.source.data.iq.IQSource;
import com.telvovan.srfs.client.source.data.iq.IQSourceDataClient;
import com.telvovan.srfs.client.source.signal.SignalSource;
import com.telvovan.srfs.util.BasicSweepTask;
import com.telvovan.tech.rf.FFTDataController;
import com.telvovan.tech.rf.FFTDataControllerProvider;
import com.telvovan.tech.rf.FFTHandler;
import com.telvovan.tech.rf.IQHandler;
import com.telvovan.tech.rf.NullFFTDataController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

public class BasicFFTSRFSTask implements FFTDataControllerProvider {

	/**
	 * Only read when startClient creates the command client, so changes after start() have no
	 * effect on a connection already being made.
	 */
	protected String address = null;
	protected int port = -1;

	protected FFTHandler fftHandler = null;

	protected FFTDataController controller = null;

	protected long period = 30;

	/**
	 * Volatile because start, stop and close write it on the caller's thread while startClient
	 * reads it on the fftPool thread.
	 */
	protected volatile boolean running = false;
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	/**
	 * Runs startClient and afterwards the FFT data client; being single-threaded, the data client
	 * only starts once startClient has returned.
	 */
	protected ExecutorService fftPool = Executors.newSingleThreadExecutor();
	/**
	 * Runs the IQ data client's connect call so it does not block startClient.
	 */
	protected ExecutorService signalPool = Executors.newSingleThreadExecutor();

	protected IQSourceDataClient iqClient = null;
	protected FFTSourceDataClient fftClient = null;
	protected boolean paused = false;
	protected IQHandler iqHandler = null;

	protected SRFSCommandClient commandClient = null;

	/**
	 * Matched with contains against the upper-cased source name, so it must itself be upper case:
	 * "SINE" matches "Sine Gen", while "sine" would match nothing.
	 */
	protected String defaultSignalSourceName = "SINE";
	/**
	 * Read by startClient to decide which data sources to look up, so both flags must be set
	 * before start().
	 */
	protected boolean enableIq = false;
	protected boolean enableFft = true;

	protected IQSource iqSrc = null;
	protected SignalSource currentSignalSrc = null;

	protected ConnectionRequester connectionRequester = null;

	public BasicFFTSRFSTask(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public void setConnectionRequester(ConnectionRequester connectionRequester) {
		this.connectionRequester = connectionRequester;
	}

	public IQSourceDataClient getIQDataClient() {
		return iqClient;
	}

	public void setIqEnabled(boolean enableIq) {
		this.enableIq = enableIq;
	}

	public void setFftEnabled(boolean enableFft) {
		this.enableFft = enableFft;
	}

	public SRFSCommandClient getCommandClient() {
		return commandClient;
	}

	public void setDefaultSignalSourceName(String name) {
		this.defaultSignalSourceName = name;
	}

	public void setFFTHandler(FFTHandler fftHandler) {
		this.fftHandler = fftHandler;
	}

	public void setIQHandler(IQHandler iqHandler) {
		this.iqHandler = iqHandler;
	}

	private void connect() {
		System.out.println("Submitting task to thread pool...");
		// Queued rather than run inline so start() returns at once; connection errors surface only
		// as printed stack traces.
		fftPool.submit(new Runnable() {
			@Override
			public void run() {
				startClient(address, port, defaultSignalSourceName);
			}
		});
	}

	/**
	 * Reports the running flag, which becomes true as soon as start() is called, before any
	 * connection exists.
	 */
	public boolean isConnected() {
		return running;
	}

	public void pause() {
		try {
			// Any exception, including one from fftClient not yet being created, is ignored.
			fftClient.close();
		} catch (Exception e) {
		}
	}

	public void resume() {
		try {
			fftClient.connect();
		} catch (Exception e) {
		}

	}

	public long getCenterFrequency() throws CommandFailedException {
		// Falls back from controller to the signal source's command client, and returns 0 when
		// neither exists yet.
		return controller != null ? controller.getCenterFrequency()
				: (currentSignalSrc != null ? currentSignalSrc
						.getCommandClient().getCenterFrequency() : 0);
	}

	public long getSampleRate() throws CommandFailedException {
		return controller != null ? controller.getSampleRate()
				: (currentSignalSrc != null ? currentSignalSrc
						.getCommandClient().getSampleRate() : 0);
	}

	public void setCenterFrequency(long fc) throws CommandFailedException {
		if (controller != null) {
			controller.setCenterFrequency(fc);
		} else if (currentSignalSrc != null) {
			currentSignalSrc.getCommandClient().setCenterFrequency(fc);
		} else {
			// Unlike the getters, the setters cannot fall back to 0 and fail when startClient has
			// not produced a controller or signal source.
			throw new CommandFailedException("No client");
		}
	}

	public void setSampleRate(long fs) throws CommandFailedException {
		if (controller != null) {
			controller.setSampleRate(fs);
		} else if (currentSignalSrc != null) {
			currentSignalSrc.getCommandClient().setSampleRate(fs);
		} else {
			throw new CommandFailedException("No client");
		}
	}

	/**
	 * Guards the handoff of currentSignalSrc from startClient to threads in waitForSignalSource.
	 */
	private final Object signalSourceLock = new Object();

	public SignalSource getSignalSource() {
		return currentSignalSrc;
	}

	public void waitForSignalSource(long timeout) throws TimeoutException {
		try {
			synchronized (signalSourceLock) {
				// Checked under the lock so a source set before this call is seen without waiting;
				// the wait happens once, and a timeout of 0 waits until notified.
				if (currentSignalSrc == null) {
					signalSourceLock.wait(timeout);
				}
			}
		} catch (InterruptedException e) {
			// if we have the current signal source, then ignore the
			// interrupt... could happen if signal source came in fast.
			if (currentSignalSrc == null) {
				throw new TimeoutException(
						"Siginal source did not come in time!");
			}
		}
		
		// Reached after a notify, timeout or spurious wakeup; startClient also notifies on
		// failure, so a waiter can wake early and still land here.
		if (currentSignalSrc == null) {
			throw new TimeoutException(
					"Never saw siginal source");
		}
	}

	public IQSource getIqSource() {
		return iqSrc;
	}

	private void startClient(String address, int port,
			String defaultSignalSourceName) {
		System.out.println("Creating test client...");
		try {
			commandClient = new SRFSCommandClient(address, port);
			commandClient.setConnectionRequester(connectionRequester);
			commandClient.connect();

			// Checked after connect so a stop() during connect ends the attempt; the thrown
			// exception reaches the catch below, which wakes waiters.
			if (!running) {
				commandClient.close();
				throw new CommandFailedException("Stopped");
			}

			System.out.println("> connected.");

			System.out.println("Looking for: " + defaultSignalSourceName);

			SignalSource signalSrc = null;
			DataSource[] sources = commandClient.getSources();
			for (DataSource _ds : sources) {
				System.out.println("- looking at " + _ds.getName() + " ("
						+ _ds.getType() + ")");
				// The first matching source wins because of the break; subscribe returns the
				// subscribed instance that replaces the listed one, and defaults are applied only
				// when this call subscribed it.
				if (_ds instanceof SignalSource
						&& _ds.getName().toUpperCase()
								.contains(defaultSignalSourceName)) {

					System.out.println(" -- FOUND: " + _ds.getName());
					signalSrc = (SignalSource) _ds;
					if (!signalSrc.isSubscribed()) {
						System.out.println("Subscribing...");
						signalSrc = commandClient.subscribe(signalSrc);

						signalSrc.getCommandClient().configureWithDefaults();
					}
					break;
				}
			}

			System.out.println("Selected Signal Source: " + signalSrc);

			FFTSource fftSrc = null;
			if (enableFft) {
				fftSrc = selectFFTSource(sources, signalSrc);
			}

			iqSrc = null;
			if (enableIq) {
				iqSrc = selectIQSource(sources, signalSrc);
			}

			// Only one adapter is built: with both FFT and IQ enabled and found, the IQ source
			// still gets a data client but is not the controller.
			if (fftSrc != null) {
				controller = new FFTControlAdapter(commandClient, signalSrc,
						fftSrc);
			} else if (iqSrc != null) {
				controller = new IQControlAdapter(commandClient, signalSrc,
						iqSrc, iqHandler);
			}

			// Rechecked because stop() may have run during source discovery; in that case no data
			// clients are started.
			if (running) {
				// set things running
				if (fftHandler != null && fftSrc != null) {
					fftClient = new FFTSourceDataClient(fftSrc);
					fftClient.setRequester(fftHandler);
					// Queued behind the startClient task already running on fftPool, so it runs
					// only after this method finishes.
					fftPool.submit(fftClient);
				}

				if (iqHandler != null && iqSrc != null) {
					System.out.println("Creating IQ Client ("
							+ iqSrc.getAddress() + ":" + iqSrc.getPort()
							+ ") ...");
					iqClient = new IQSourceDataClient(iqSrc);
					iqClient.setRequester(iqHandler);
					signalPool.submit(new Runnable() {
						@Override
						public void run() {
							try {
								// A failed connect is printed and not retried.
								iqClient.connect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
			
			// set the signal source if available and notify anyone that's
			// waiting for it...
			synchronized (signalSourceLock) {
				// currentSignalSrc is set only when a match was found, but notifyAll runs either
				// way so waiters can wake and check for themselves.
				if (signalSrc != null) {
					currentSignalSrc = signalSrc;
				}
				signalSourceLock.notifyAll();
			}
		} catch (Exception e) {
			// A failure at any step ends startClient here; a controller or clients created before
			// it stay in place.
			e.printStackTrace();
			
			// notify anyone waiting
			synchronized (signalSourceLock) {
				signalSourceLock.notifyAll();
			}
		}
	}

	/**
	 * The loop stops at the first FFT source already subscribed and bound to signalSrc (by
	 * reference); otherwise fftSrc ends as the last FFT source listed. For example, with two
	 * unsubscribed FFT sources A and B, B is chosen, subscribed and rebound.
	 */
	protected FFTSource selectFFTSource(DataSource[] sources,
			SignalSource signalSrc) throws CommandFailedException {
		FFTSource fftSrc = null;
		for (DataSource _ds : sources) {
			if (_ds instanceof FFTSource) {
				fftSrc = (FFTSource) _ds;
				if (fftSrc.isSubscribed()
						&& fftSrc.getSignalSource() == signalSrc) {
					break;
				}
			}
		}

		System.out.println("Selected FFT Source: " + fftSrc);

		if (fftSrc == null) {
			return null;
		}

		// subscribe to the fft source
		if (!fftSrc.isSubscribed()) {
			fftSrc = commandClient.subscribe(fftSrc);
		}

		// Rebinding is followed by configureWithDefaults so the FFT source starts from default
		// settings on the new signal source.
		if (fftSrc.getSignalSource() != signalSrc) {
			fftSrc.getCommandClient().setSource(signalSrc);
			fftSrc.getCommandClient().configureWithDefaults();
		}

		return fftSrc;
	}

	/**
	 * Selects like selectFFTSource: the first subscribed IQ source bound to signalSrc, else the
	 * last IQ source listed, subscribed and rebound as needed.
	 */
	protected IQSource selectIQSource(DataSource[] sources,
			SignalSource signalSrc) throws CommandFailedException {
		IQSource _iqSrc = null;
		for (DataSource _ds : sources) {
			if (_ds instanceof IQSource) {
				_iqSrc = (IQSource) _ds;
				if (_iqSrc.isSubscribed()
						&& _iqSrc.getSignalSource() == signalSrc) {
					break;
				}
			}
		}

		System.out.println("Selected IQ Source: " + _iqSrc);

		if (_iqSrc == null) {
			_iqSrc = null;
		} else {
			// subscribe to the iq source
			if (!_iqSrc.isSubscribed()) {
				_iqSrc = commandClient.subscribe(_iqSrc);
			}

			// ensure the signal source is set
			if (_iqSrc.getSignalSource() != signalSrc) {
				_iqSrc.getCommandClient().setSource(
						signalSrc);
				_iqSrc.getCommandClient()
						.configureWithDefaults();
			}
		}

		return _iqSrc;
	}

	/**
	 * Get the FFT Data Controller interface.
	 */
	@Override
	public FFTDataController getFFTDataController() {
		// Before startClient builds a controller, each call returns a new NullFFTDataController,
		// so callers should fetch it again after connecting.
		return controller == null ? new NullFFTDataController() : controller;
	}

	/**
	 * Get the FFT Data Controller interface.
	 */
	public FFTDataController getController() {
		return controller == null ? new NullFFTDataController() : controller;
	}

	/**
	 * Pause the "client".
	 */
	public void setPaused(boolean paused) {
		// The flag is kept here and forwarded to fftClient only if it already exists, so a client
		// created later does not receive it.
		this.paused = paused;
		if (fftClient != null) {
			fftClient.setPaused(paused);
		}
	}

	/**
	 * Start the client.
	 */
	public void start() {
		running = true;
		connect();
	}

	/**
	 * Stop the client.
	 */
	public void stop() {
		// Closes the clients but leaves every executor running; each close is wrapped so a client
		// that was never created is skipped.
		running = false;
		try {
			commandClient.close();
		} catch (Exception e) {
		}

		try {
			iqClient.close();
		} catch (Exception e) {
		}

		try {
			fftClient.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Close the command and data clients.
	 */
	public void close() {
		running = false;
		try {
			commandClient.close();
		} catch (Exception e) {
		}

		try {
			iqClient.close();
		} catch (Exception e) {
		}

		try {
			fftClient.close();
		} catch (Exception e) {
		}

		// The adapter's own executor is shut down as well; shutdown lets tasks already queued
		// there finish.
		if (controller instanceof FFTControlAdapter) {
			((FFTControlAdapter) controller).pool.shutdown();
		} else if (controller instanceof IQControlAdapter) {
			((IQControlAdapter) controller).pool.shutdown();
		}
		pool.shutdown();
		fftPool.shutdown();
		signalPool.shutdown();
	}

	/**
	 * Caches center frequency, sample rate and FFT size so getters answer without a server call.
	 * Setters update the cache at once and send the change on the adapter's single-thread pool, in
	 * call order. Property listeners keep the cache in step with changes reported by the sources.
	 */
	protected static class FFTControlAdapter implements FFTDataController {

		protected ExecutorService pool = Executors.newSingleThreadExecutor();
		protected SRFSCommandClient commandClient = null;
		protected SignalSource signalSrc = null;
		protected FFTSource fftSrc = null;
		protected BasicSweepTask sweepTask = null;

		/**
		 * Defaults kept if the initial queries in the constructor fail.
		 */
		protected long centerFrequency = 935200000L;
		protected long sampleRate = 8000000;
		protected int fftSize = 8192;

		public FFTControlAdapter(SRFSCommandClient commandClient,
				SignalSource signalSrc, FFTSource fftSrc) {
			this.commandClient = commandClient;
			this.signalSrc = signalSrc;
			this.fftSrc = fftSrc;

			// init from signal source
			try {
				// Queried synchronously on the constructing thread, which in startClient is the
				// fftPool thread.
				centerFrequency = fftSrc.getSignalSource().getCommandClient()
						.getCenterFrequency();
				sampleRate = fftSrc.getSignalSource().getCommandClient()
						.getSampleRate();
				fftSize = fftSrc.getCommandClient().getFFTSize();
			} catch (Exception e) {
				e.printStackTrace();
			}
			sweepTask = new BasicSweepTask(signalSrc);

			this.signalSrc.addPropertyChangeListener("centerFrequencyProperty",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							// The listener expects the property's new value to be a Long.
							centerFrequency = (Long) evt.getNewValue();
						}
					});

			this.signalSrc.addPropertyChangeListener("sampleRateProperty",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							sampleRate = (Long) evt.getNewValue();
						}
					});

			this.fftSrc.addPropertyChangeListener("fftSizeProperty",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							fftSize = (Integer) evt.getNewValue();
						}
					});
		}

		@Override
		public void setCenterFrequency(final long centerFrequency) {
			// The task sends the captured parameter, so each queued call sends its own value.
			this.centerFrequency = centerFrequency;
			pool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						fftSrc.getSignalSource().getCommandClient()
								.setCenterFrequency(centerFrequency);
					} catch (CommandFailedException cfe) {
						cfe.printStackTrace();
					}
				}
			});
		}

		@Override
		public long getCenterFrequency() {
			return centerFrequency;
		}

		@Override
		public void setSampleRate(long rate) {
			this.sampleRate = rate;
			pool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						fftSrc.getSignalSource().getCommandClient()
								.setSampleRate(sampleRate);
					} catch (CommandFailedException cfe) {
						cfe.printStackTrace();
					}
				}
			});
		}

		@Override
		public long getSampleRate() {
			return sampleRate;
		}

		@Override
		public void setFftSize(int size) {
			this.fftSize = size;
			pool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// Like setSampleRate, this sends the field's value at run time.
						fftSrc.getCommandClient().setFFTSize(fftSize);
					} catch (CommandFailedException cfe) {
						cfe.printStackTrace();
					}
				}
			});
		}

		@Override
		public int getFftSize() {
			return fftSize;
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

	/**
	 * Initialization runs on the adapter's pool, so until init finishes the getters return the
	 * defaults (935200000, 8000000, 1024) and getSweepController returns null. Setters queue
	 * behind init on the same thread, so their server calls follow it.
	 */
	protected static class IQControlAdapter implements FFTDataController {

		protected ExecutorService pool = Executors.newSingleThreadExecutor();
		protected SRFSCommandClient commandClient = null;
		protected SignalSource signalSrc = null;
		protected IQSource iqSrc = null;
		protected BasicSweepTask sweepTask = null;

		protected long centerFrequency = 935200000L;
		protected long sampleRate = 8000000;
		protected int fftSize = 1024;

		protected IQHandler iqHandler = null;

		public IQControlAdapter(SRFSCommandClient commandClient,
				SignalSource signalSrc, IQSource iqSrc, IQHandler iqHandler) {
			this.commandClient = commandClient;
			this.signalSrc = signalSrc;
			this.iqSrc = iqSrc;
			this.iqHandler = iqHandler;

			pool.submit(new Runnable() {
				@Override
				public void run() {
					init();
				}
			});
		}

		final void init() {
			// init from signal source
			try {
				centerFrequency = iqSrc.getSignalSource().getCommandClient()
						.getCenterFrequency();
				sampleRate = iqSrc.getSignalSource().getCommandClient()
						.getSampleRate();
				fftSize = 1024;

				if (iqHandler != null) {
					// Gives the IQ handler the center frequency and sample rate it should assume
					// for incoming data.
					iqHandler.setConfiguration(centerFrequency, sampleRate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sweepTask = new BasicSweepTask(signalSrc);

			signalSrc.addPropertyChangeListener("centerFrequencyProperty",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							centerFrequency = (Long) evt.getNewValue();
						}
					});

			signalSrc.addPropertyChangeListener("sampleRateProperty",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							sampleRate = (Long) evt.getNewValue();
						}
					});
		}

		@Override
		public void setCenterFrequency(final long centerFrequency) {
			this.centerFrequency = centerFrequency;
			pool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						iqSrc.getSignalSource().getCommandClient()
								.setCenterFrequency(centerFrequency);

						if (iqHandler != null) {
							// Sends the new center frequency together with the sample rate cached
							// at run time.
							iqHandler.setConfiguration(centerFrequency,
									sampleRate);
						}
					} catch (CommandFailedException cfe) {
						cfe.printStackTrace();
					}
				}
			});
		}

		@Override
		public long getCenterFrequency() {
			return centerFrequency;
		}

		@Override
		public void setSampleRate(long rate) {
			this.sampleRate = rate;
			pool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						iqSrc.getSignalSource().getCommandClient()
								.setSampleRate(sampleRate);

						if (iqHandler != null) {
							iqHandler.setConfiguration(centerFrequency,
									sampleRate);
						}
					} catch (CommandFailedException cfe) {
						cfe.printStackTrace();
					}
				}
			});
		}

		@Override
		public long getSampleRate() {
			return sampleRate;
		}

		@Override
		public void setFftSize(int size) {
		}

		/**
		 * Stays 1024 because init sets that value and setFftSize leaves it unchanged.
		 */
		@Override
		public int getFftSize() {
			return fftSize;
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
}
