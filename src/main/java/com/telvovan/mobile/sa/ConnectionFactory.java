/*
 * Opens one data source chosen in preferences, hands it to the view binder, runs frequency sweeps
 * on it and tears it down again, while reporting each change to property listeners. connect()
 * shows a cancellable progress dialog and runs connectNow() on the single-thread pool, and
 * disconnect(), close-on-cancel and test-data setup are queued on that same pool, so they run
 * strictly in submission order. Results and failures are posted to the main view's thread, which
 * dismisses dialogs, clears sweep state, detaches the provider from the binder and fires
 * CONNECTION_STATE_PROPERTY and SWEEP_STATE_PROPERTY changes. The remote controllers report back
 * through handleConnected and handleDisconnected. The UI thread, the pool thread and the sweep
 * thread all read and write controllerProvider, sweepActive and connectCancelled.
 */
package com.telvovan.mobile.sa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.telvovan.io.ConnectionFailedException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.sa.audio.AudioClient;
import com.telvovan.sa.controller.AsyncMatchstiqController;
import com.telvovan.sa.controller.AsyncSidekiqController;
import com.telvovan.sa.controller.AsyncSrfsController;
import com.telvovan.sa.fmcgu.BasicFMCGUTask;
import com.telvovan.sa.sim.BasicFFTSimulatorTask;
import com.telvovan.sa.test.FMCTestClient;
import com.telvovan.sa.test.FMCTestClientTask;
import com.telvovan.tech.rf.BasicFFTScaler;

import java.beans.PropertyChangeSupport;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionFactory implements ConnectionRequester<DataControllerProvider> 
{
	public static final String CONNECTION_STATE_PROPERTY = "connectionStateProperty";
	public static final String SWEEP_STATE_PROPERTY = "sweepStateProperty";

	/**
	 * Supplies the Context for dialogs and toasts, and its post() is how pool threads get work
	 * onto the UI thread.
	 */
	protected View mainView = null;
	protected DataViewBinder dataViewBinder = null;
	/**
	 * Has one thread, so a connect, a later disconnect and a close queued by a cancel never
	 * overlap, and each waits for the task before it.
	 */
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	/**
	 * Kept apart from pool so the endless standard-sweep loop cannot hold up connect or disconnect
	 * tasks.
	 */
	protected ExecutorService sweepPool = Executors.newSingleThreadExecutor();
	protected DataControllerProvider controllerProvider = null;
	protected boolean sweepActive = false;
	protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * Defaults of 300 MHz and 1 GHz, passed only to controllers with their own sweep support.
	 */
	protected long sweepStartFrequency = 300000000l;
	protected long sweepEndFrequency = 1000000000l;
	protected ProgressDialog connectingDialog = null;
	/**
	 * Set on the UI thread by the dialog's cancel listener and read by the pool thread once
	 * connectNow() returns.
	 */
	protected boolean connectCancelled = false;
	protected LManager lManager = null;
	
	
	public ConnectionFactory(View mainView, DataViewBinder basicView, LManager lManager)
	{
		this.mainView = mainView;
		this.dataViewBinder = basicView;
		this.lManager = lManager;
	}
	
	public PropertyChangeSupport getPropertyChangeSupport()
	{
		return propertyChangeSupport;
	}
	
	public DataControllerProvider getDataControllerProvider()
	{
		return controllerProvider;
	}
	
	public Context getContext()
	{
		return mainView.getContext();
	}
	
	public void setSweepParamters(long sweepStart, long sweepEnd)
	{
		this.sweepStartFrequency = sweepStart;
		this.sweepEndFrequency = sweepEnd;
	}
	
	/**
	 * Flips the sweep flag, but forces it off when nothing is connected. The old value sent to
	 * listeners is the negation of the new one, so the event is never suppressed as unchanged.
	 */
	protected void toggleSweep()
	{
		sweepActive = !sweepActive;
		if (controllerProvider == null) sweepActive = false;
		
		this.getPropertyChangeSupport().firePropertyChange(ConnectionFactory.SWEEP_STATE_PROPERTY, (sweepActive ? false : true), sweepActive);

		if (controllerProvider != null)
		{
			if ((controllerProvider.getController() != null) && (controllerProvider.getController().isSweepSupported()))
			{
				
				// Bounds are pushed on every start, so values from setSweepParamters take effect
				// on the next toggle.
				if (sweepActive)
				{
					controllerProvider.getController().getSweepController().setStartFrequency(this.sweepStartFrequency);
					controllerProvider.getController().getSweepController().setEndFrequency(this.sweepEndFrequency);
					controllerProvider.getController().getSweepController().start();
				}
				else
				{
					controllerProvider.getController().getSweepController().stop();
				}
			}
			else if (controllerProvider instanceof BasicFMCGUTask)
			{
				BasicFMCGUTask fmcguTask = (BasicFMCGUTask)controllerProvider;
				fmcguTask.setSweepActive(sweepActive);
			}
			else
			{
				// Switching off needs no call here: the standard sweep loop sees the cleared flag
				// and exits on its next pass.
				if (sweepActive) startStandardSweep();
			}
		}
		
		dataViewBinder.setSweepActive(sweepActive);
	}
	
	/**
	 * Uses its own fixed bounds rather than the sweep fields. With these constants the centre goes
	 * 300 MHz, 310 MHz, … 1,000 MHz, which is 71 steps of 500 ms each. The next value, 1,010 MHz,
	 * is past the end and wraps back to 300 MHz.
	 */
	protected void startStandardSweep()
	{
		sweepPool.submit(new Runnable()
		{
			@Override
			public void run() 
			{
				final long START_FREQ = 300000000l;
				final long END_FREQ = 1000000000l;
				final int STEP_SAMPLERATE = 10000000;
				
				long currentFreq = START_FREQ;
				
				if ((controllerProvider != null) && (controllerProvider.getController() != null))
				{
					// The sample rate equals the step, so each hop moves the view by one full
					// sample-rate width.
					controllerProvider.getController().setSampleRate(STEP_SAMPLERATE);
				}

				// Stops when the sweep is toggled off, on disconnect, or when the provider or its
				// controller goes away.
				while ((sweepActive) && 
						(controllerProvider != null) && 
						(controllerProvider.isConnected()) &&
						(controllerProvider.getController() != null))
				{
					if (currentFreq > END_FREQ) currentFreq = START_FREQ;
					
					System.out.println("Sweep Stepping To " + currentFreq);
					controllerProvider.getController().setCenterFrequency(currentFreq);
					try
					{
						Thread.sleep(500);
					}
					catch (Exception e)
					{
					}

					currentFreq += STEP_SAMPLERATE;
				}
				
				
				// Listeners hear the sweep end here as well, whatever made the loop exit.
				sweepActive = false;
				System.out.println("******* SWEEP DONE ********");
				dataViewBinder.setSweepActive(sweepActive);
				getPropertyChangeSupport().firePropertyChange(ConnectionFactory.SWEEP_STATE_PROPERTY, true, false);
			}
		});
	}
	
	/**
	 * A disconnect reports the state change at once, even though the close itself runs later on
	 * the pool.
	 */
	public void connectDisconnect()
	{
		if ((controllerProvider != null) && (controllerProvider.isConnected()))
		{
			this.disconnect();
			getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, true, false);
		}
		else
		{
			connect();
		}
	}
	
	/**
	 * Throws when the license key is invalid, unless the source is GSM test data. It fires the
	 * connected event only if the provider reports connected on return. The asynchronous
	 * controllers may connect later and announce it through handleConnected instead.
	 */
	public void connectNow() throws ConnectionFailedException
	{
		DataSourceType type = SAPreferenceActivity.getSourceType(getContext());
		System.out.println("DataSourceType: " + type);
		
		String address = SAPreferenceActivity.getString(getContext(), R.string.preferences_ip_address, "203.0.113.7");
		int port = SAPreferenceActivity.getInt(getContext(), R.string.preferences_port, 7737);
		
		// Complex IQ is the default, and only startMic switches it off.
		dataViewBinder.setIqComplex(true);
		
		if ( ( lManager.isKeyValid() == false ) && ( type != DataSourceType.TEST_DATA_GSM ) )
		{
			throw new ConnectionFailedException( "No Valid License Found. Please contact Sample Labs.");
		}
		else
		{
			switch(type)
			{
				case MATCHSTIQ: connectMatchstiq(address, port); break;
				case SIDEKIQ: connectSidekiq(address, port); break;
				case SRFS: connectSrfs(address, port); break;
				case TEST_DATA_GSM: startTestDataClient(FMCTestClient.SampleDataType.GSM); break;
				case TEST_DATA_TONE: startTestDataClient(FMCTestClient.SampleDataType.TONE); break;
				case MIC: startMic(); break;
				case FMCGU: startFMCGUClient(address, port); break;
				case FMCGU_SERVER: startFMCGUServer(port); break;
				case TEST_SIMULATOR: startSimulator(); break;
				default: System.err.println("Invalid data source type: " + type);
			}
		}

		if ((getDataControllerProvider() != null) && (getDataControllerProvider().isConnected()))
		{
			getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, false, true);
		}
	}
	
	/**
	 * The finally block detaches the provider from the binder and the field even when close()
	 * throws.
	 */
	public void disconnectNow()
	{
		sweepActive = false;
		dataViewBinder.setSweepActive(sweepActive);
		
		System.out.println("Disconnecting...");
		try
		{
			if (controllerProvider != null) controllerProvider.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			dataViewBinder.setControllerProvider(null);
			controllerProvider = null;
		}
	}
	
	/**
	 * The dialog is indeterminate and cancellable. A cancel queues the close behind the running
	 * connectNow(), because pool has one thread, so the close only reaches a provider that
	 * connectNow has already set.
	 */
	protected void connect()
	{
		connectCancelled = false;
		connectingDialog = ProgressDialog.show(getContext(), "Connecting", "Please Wait", true, true, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				connectCancelled = true;
				pool.submit(new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{
							if (controllerProvider != null) controllerProvider.close();
						}
						catch (Exception e)
						{
						}
						controllerProvider = null;
					}
				});
				
				mainView.post(new Runnable()
				{
					@Override
					public void run() 
					{
						sweepActive = false;
						dataViewBinder.setSweepActive(sweepActive);
						dataViewBinder.setControllerProvider(null);
						
						getPropertyChangeSupport().firePropertyChange(ConnectionFactory.SWEEP_STATE_PROPERTY, true, false);
						getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, true, false);
					}
				});
				
				mainView.post(new Runnable()
				{
					@Override
					public void run() 
					{
						connectingDialog.dismiss();
						Toast.makeText(getContext(), "Connect Cancelled", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		System.out.println("Connecting...");
		pool.submit(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					connectNow();
					
					// A cancel may arrive while connectNow() is still running, so the new
					// connection is closed here and not announced.
					if (connectCancelled == false)
					{
						mainView.post(new Runnable()
						{
							@Override
							public void run() 
							{
								connectingDialog.dismiss();
								Toast.makeText(getContext(), "Connected", Toast.LENGTH_SHORT).show();
								getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, false, true);
							}
						});
					}
					else
					{
						try
						{
							controllerProvider.close();
						}
						catch (Exception e)
						{
							
						}
						
						mainView.post(new Runnable()
						{
							@Override
							public void run() 
							{
								sweepActive = false;
								dataViewBinder.setSweepActive(sweepActive);
								dataViewBinder.setControllerProvider(null);
								
								getPropertyChangeSupport().firePropertyChange(ConnectionFactory.SWEEP_STATE_PROPERTY, true, false);
								getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, true, false);
								controllerProvider = null;
							}
						});
							
					}
				}
				catch (ConnectionFailedException cfe)
				{
					// The message prefers the cause's message, then the exception's own, then
					// "Unknown Cause". For example, a failure wrapping an I/O error with a message
					// shows that I/O message.
					String s = "Unknown Cause";
					if ((cfe != null) && (cfe.getMessage() != null)) s = cfe.getMessage();
					final String errMessage = ((cfe.getCause() != null) && (cfe.getCause().getMessage() != null)) ? cfe.getCause().getMessage() : s;
					
					// After a cancel the progress dialog is already gone and the user was told, so
					// no error dialog is shown.
					if (connectCancelled == false)
					{
						mainView.post(new Runnable()
						{
							@Override
							public void run() 
							{
								connectingDialog.dismiss();
								AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
								alertDialog.setTitle("Connect Failed");
								alertDialog.setMessage(errMessage);
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});

								alertDialog.show();
							}
						});
					}
					
					cfe.printStackTrace();
					
					// The state is reset whether or not the user cancelled, so listeners always
					// end in the disconnected state.
					mainView.post(new Runnable()
					{
						@Override
						public void run() 
						{
							sweepActive = false;
							dataViewBinder.setSweepActive(sweepActive);
							dataViewBinder.setControllerProvider(null);
								
							getPropertyChangeSupport().firePropertyChange(ConnectionFactory.SWEEP_STATE_PROPERTY, true, false);
							getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, true, false);
							controllerProvider = null;
						}
					});
				}
				catch (Exception e)
				{
					final String errMessage = e.getMessage();
					if (connectCancelled == false)
					{
						mainView.post(new Runnable()
						{
							@Override
							public void run() 
							{
								connectingDialog.dismiss();
								AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
								alertDialog.setTitle("Connect Failed");
								alertDialog.setMessage(errMessage);
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
								alertDialog.show();
							}
						});
					}
					
					mainView.post(new Runnable()
					{
						@Override
						public void run() 
						{
							sweepActive = false;
							dataViewBinder.setSweepActive(sweepActive);
							dataViewBinder.setControllerProvider(null);
								
							getPropertyChangeSupport().firePropertyChange(ConnectionFactory.SWEEP_STATE_PROPERTY, true, false);
							getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, true, false);
							controllerProvider = null;
						}
					});
					
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The sweep flag is cleared at once on the caller's thread. The close is queued so it runs
	 * after any connect still on the pool.
	 */
	protected void disconnect()
	{
		sweepActive = false;
		dataViewBinder.setSweepActive(sweepActive);
		
		System.out.println("Disconnecting...");
		pool.submit(new Runnable()
		{
			@Override
			public void run() 
			{
				disconnectNow();
			}
		});
	}

	/**
	 * Audio is real-valued, so the complex-IQ default from connectNow is turned off.
	 */
	protected void startMic()
	{
		AudioClient ac = new AudioClient(dataViewBinder);
		controllerProvider = ac;
		dataViewBinder.setScaler(new BasicFFTScaler(-90.0f));
		dataViewBinder.setIqComplex(false);
		ac.start();
		dataViewBinder.setControllerProvider(controllerProvider);
	}
	
	/**
	 * When called from connectNow this already runs on the pool thread. The two tasks queued below
	 * therefore start only after connectNow returns. The second waits one second more before
	 * scaling the FFT view.
	 */
	protected void startTestDataClient(FMCTestClient.SampleDataType type)
	{
		FMCTestClientTask testDataTask =  new FMCTestClientTask(getContext(), type);
		this.controllerProvider = testDataTask;
		dataViewBinder.setScaler(new BasicFFTScaler(-90.0f));
		testDataTask.setIqHandler(dataViewBinder);
		testDataTask.start();
		dataViewBinder.setControllerProvider(controllerProvider);
		pool.submit(new Runnable()
		{
			@Override
			public void run() 
			{
				long center = controllerProvider.getController().getCenterFrequency();
				long rate = controllerProvider.getController().getSampleRate();
				dataViewBinder.fftView.setDisplayConfiguration(center, rate);
			}
		});
		
		pool.submit(new Runnable()
		{
			@Override
			public void run() 
			{
				try { Thread.sleep(1000); } catch (Exception ignored) {}
				dataViewBinder.fftView.applyScale(4.0f);
			}
		});
	}
	
	/**
	 * The provider is stored before connect() so a cancel can close it mid-connect. Registering
	 * this object as requester routes later connect and disconnect notices to handleConnected and
	 * handleDisconnected.
	 */
	protected void connectMatchstiq(String address, int port) throws ConnectionFailedException
	{
		AsyncMatchstiqController matchstiqController = new AsyncMatchstiqController(dataViewBinder, address, port);
		matchstiqController.setConnectionRequester(this);
		dataViewBinder.setScaler(new BasicFFTScaler(-100.0f));
		this.controllerProvider = matchstiqController;
		matchstiqController.connect();
	}
	
	protected void connectSidekiq(String address, int port) throws ConnectionFailedException
	{
		AsyncSidekiqController sidekiqController = new AsyncSidekiqController(dataViewBinder, address, port);
		sidekiqController.setConnectionRequester(this);
		dataViewBinder.setScaler(new BasicFFTScaler(-100.0f));
		this.controllerProvider = sidekiqController;
		sidekiqController.connect();
	}
	
	protected void connectSrfs(String address, int port) throws ConnectionFailedException
	{
		AsyncSrfsController srfsController = new AsyncSrfsController(dataViewBinder, address, port);
		srfsController.setConnectionRequester(this);
		dataViewBinder.setScaler(new BasicFFTScaler(-100.0f));
		this.controllerProvider = srfsController;
		srfsController.connect();
	}
	
	/**
	 * Client mode connects out to the given address and port.
	 */
	protected void startFMCGUClient(String address, int port)
	{
		BasicFMCGUTask fmcguTask = new BasicFMCGUTask(address, port);
		fmcguTask.setConnectionRequester(this);
		this.controllerProvider = fmcguTask;
		fmcguTask.setFFTHandler(dataViewBinder);
		fmcguTask.setIqHandler(dataViewBinder);
		dataViewBinder.setScaler(new BasicFFTScaler(-90.0f));
		fmcguTask.start();
		dataViewBinder.setControllerProvider(controllerProvider);
	}
	
	/**
	 * Server mode takes only a port.
	 */
	protected void startFMCGUServer(int port)
	{
		BasicFMCGUTask fmcguTask = new BasicFMCGUTask(port);
		fmcguTask.setConnectionRequester(this);
		this.controllerProvider = fmcguTask;
		fmcguTask.setFFTHandler(dataViewBinder);
		fmcguTask.setIqHandler(dataViewBinder);
		dataViewBinder.setScaler(new BasicFFTScaler(-90.0f));
		fmcguTask.start();
		dataViewBinder.setControllerProvider(controllerProvider);
	}
	
	protected void startSimulator()
	{
		BasicFFTSimulatorTask simulatorTask = new BasicFFTSimulatorTask(dataViewBinder);
		// A reference level of 0 is used here, against -90 for the local sources and -100 for the
		// remote controllers.
		dataViewBinder.setScaler(new BasicFFTScaler(0.0f));
		controllerProvider = simulatorTask;
		// The FFT size is set before start() so the simulator's first frames already use 1024
		// bins.
		simulatorTask.getController().setFftSize(1024);
		simulatorTask.start();
		dataViewBinder.setControllerProvider(controllerProvider);
	}

	/**
	 * The controller is queried on the pool, off the calling thread, and the FFT view is set to
	 * its centre frequency and sample rate.
	 */
	@Override
	public void handleConnected(final DataControllerProvider source) 
	{
		pool.submit(new Runnable()
		{
			@Override
			public void run() 
			{
				long center = source.getController().getCenterFrequency();
				long rate = source.getController().getSampleRate();
				
				try
				{
					if (source instanceof AsyncMatchstiqController)
					{
						System.out.println("Enabling front lna...");
						AsyncMatchstiqController controller = (AsyncMatchstiqController)source;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				dataViewBinder.fftView.setDisplayConfiguration(center, rate);
			}
		});
	}

	/**
	 * A blank or null status on an abnormal close falls back to a generic message. The state reset
	 * below runs on the calling thread, not the UI thread.
	 */
	@Override
	public void handleDisconnected(boolean normal, final String status) 
	{
		if (normal == false)
		{
			mainView.post(new Runnable()
			{
				@Override
				public void run() 
				{
					AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
					alertDialog.setTitle("Connection Lost");
					if ((status == null) || (status.trim().equals("")))
					{
						alertDialog.setMessage("The host connection unexpectedly closed");
					}
					else
					{
						alertDialog.setMessage(status);
					}
					
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					alertDialog.show();
				}
			});
		}
		else
		{
			mainView.post(new Runnable()
			{
				@Override
				public void run() 
				{
					Toast.makeText(getContext(), "Disconnected", Toast.LENGTH_SHORT).show();
				}
			});
		}

		sweepActive = false;
		dataViewBinder.setSweepActive(sweepActive);
		dataViewBinder.setControllerProvider(null);
		
		getPropertyChangeSupport().firePropertyChange(ConnectionFactory.SWEEP_STATE_PROPERTY, true, false);
		getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, true, false);
		controllerProvider = null;
	}
	

	/**
	 * Pausing ends the session entirely. The provider is paused, the plots are paused, and then
	 * the provider is closed and detached.
	 */
	public void pause()
	{
		if( ( getDataControllerProvider() != null ) )
		{
			getDataControllerProvider().setPaused( true );
		}
		
		// Pause the real-time plots
		dataViewBinder.onPause();
		
		try
		{
			if( ( getDataControllerProvider() != null ) )
			{
				getDataControllerProvider().close();
			}

			// Skipped if close() throws, but the finally still drops the provider field.
			sweepActive = false;
			dataViewBinder.setSweepActive(sweepActive);
			dataViewBinder.setControllerProvider(null);
				
			getPropertyChangeSupport().firePropertyChange(ConnectionFactory.SWEEP_STATE_PROPERTY, true, false);
			getPropertyChangeSupport().firePropertyChange(ConnectionFactory.CONNECTION_STATE_PROPERTY, true, false);
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			controllerProvider = null;
		}
	}
}
