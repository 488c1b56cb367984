/*
 * An Android view for recording raw receiver samples from a connected Matchstiq client into files
 * under external storage. The user sets the capture length either as a duration in milliseconds or
 * as a sample count, and the other field is kept in sync using the current sample rate. The record
 * button leads to startCapture, which builds a timestamped pair of .bin and .txt files. runCapture
 * then hands the work to a single-thread executor, where runCaptureNow starts a
 * MatchstiqRxSamplesTask that reports back through MyCaptureRequester. That requester drops the
 * connection when a capture starts, chains further captures in multi-capture mode, and reconnects
 * when the set finishes or fails. Widget updates are posted to mHandler, while counters and
 * lastConfig are shared fields touched from several threads.
 */
package com.telvovan.mobile.sa.view.sidekiq;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.telvovan.era.capture.CaptureRequester;
import com.telvovan.era.capture.MatchstiqRxSamplesTask;
import com.telvovan.mobile.sa.ConnectionFactory;
import com.telvovan.mobile.sa.DataViewBinder;
import com.telvovan.mobile.sa.R;
import com.telvovan.sa.controller.AsyncMatchstiqController;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SidekiqRxSamplesView extends FrameLayout
{
	/**
	 * Callback for the owner of this view; the cancel button calls handleDismiss with true.
	 */
	public static interface MatchstiqRecordViewActionHandler
	{
		void handleDismiss(boolean exitActivity);
	}

	/**
	 * Can be overridden with the system property rx_samples.max_sample_rate and defaults to
	 * 12,000,000. Any sample rate above it is clamped before it is used for length conversion or
	 * stored in a capture configuration.
	 */
	public static final long MAX_SAMPLE_RATE = Long.getLong("rx_samples.max_sample_rate", 12000000L);
	/**
	 * Timestamp prefix shared by the .bin and .txt files of one capture. It has one-second
	 * resolution.
	 */
	public static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss");

	/**
	 * Bound to the thread that constructs the view. Every widget update from listener, executor or
	 * capture callbacks is posted through it.
	 */
	protected Handler mHandler = new Handler();

	protected RadioButton durationRadioButton;
	protected EditText durationEditText;
	protected RadioButton sampleCountRadioButton;
	protected EditText samplesEditText;
	protected EditText totalRecordingsEditText;
	protected Button recordButton;
	protected Button cancelRecordButton;
	protected ConnectionFactory connectionFactory = null;
	protected MatchstiqRxSamplesTask captureTask = null;
	protected MatchstiqClient client = null;
	protected String address = "";
	protected int srfsPort = -1;
	protected MatchstiqRxConfig lastConfig = null;
	/**
	 * Rate used by the no-argument updateCaptureLength. It starts at 200,000 and is replaced each
	 * time updateCaptureLength(long) runs.
	 */
	protected long sampleRate = 200000L;
	protected PropertyChangeListener configChangeListener = null;
	/**
	 * A single thread keeps capture setup off the UI thread and makes chained captures start one
	 * after another.
	 */
	protected ExecutorService starterPool = Executors.newSingleThreadExecutor();
	/**
	 * True only when the total recordings field asked for more than one capture. currentCaptures
	 * then counts the captures started so far, beginning at 1.
	 */
	protected boolean inMultiCapture = false;
	protected int requestedCaptureTotal = 0;
	protected int currentCaptures = 0;
	/**
	 * Kept so that chained captures in a set reuse the sample count captured when the set began,
	 * even if the field is later edited.
	 */
	protected String lastTotalSamplesString;
	protected ProgressDialog recordingStatusDialog = null;
	protected boolean preventOverwrite = true;

	protected CaptureRequester requester = null;

	protected DataViewBinder dataViewBinder = null;

	protected MatchstiqRecordViewActionHandler actionHandler = null;

	public SidekiqRxSamplesView(Context context)
	{
		super(context);
		initView();
	}

	public SidekiqRxSamplesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public SidekiqRxSamplesView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	public void setActionHandler(MatchstiqRecordViewActionHandler handler)
	{
		this.actionHandler = handler;
	}

	/**
	 * Inflates the layout and binds the controls. The two radio buttons are paired by hand: each
	 * unchecks the other and enables only its own text field.
	 */
	protected void initView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.matchstiq_rx_samples_view, null);
		addView(v);

		this.durationRadioButton = (RadioButton) v.findViewById(R.id.durationRadioButton);
		this.durationRadioButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sampleCountRadioButton.setChecked(false);
				samplesEditText.setEnabled(false);
				durationEditText.setEnabled(true);
			}
		});
		this.durationEditText = (EditText) v.findViewById(R.id.durationEditText);
		durationEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				System.out.println("New Duration: " + s);
				// Only the enabled field triggers a recompute. updateCaptureLength writes into the
				// disabled field, so this check stops the two watchers from feeding each other
				// endlessly.
				if (durationEditText.isEnabled())
				{
					updateCaptureLength();
				}
			}
		});
		this.sampleCountRadioButton = (RadioButton) v.findViewById(R.id.sampleCountRadioButton);
		this.sampleCountRadioButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				durationRadioButton.setChecked(false);
				samplesEditText.setEnabled(true);
				durationEditText.setEnabled(false);
			}
		});

		this.samplesEditText = (EditText) v.findViewById(R.id.samplesEditText);
		samplesEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				System.out.println("New Sample Count: " + s + " (" + count + ")");
				if (samplesEditText.isEnabled())
				{
					updateCaptureLength();
				}
			}
		});

		this.totalRecordingsEditText = (EditText) v.findViewById(R.id.totalRecordingsEditText);

		this.recordButton = (Button) v.findViewById(R.id.recordButton);
		this.recordButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before recording. Any failure is ignored so the
					// capture still starts.
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
				}
				catch (Exception e)
				{
				}

				startRecording();
			}
			
		});

		this.cancelRecordButton = (Button) v.findViewById(R.id.cancelRecordButton);
		this.cancelRecordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (actionHandler != null)
				{
					// True asks the handler to leave the activity as well as dismiss the view.
					actionHandler.handleDismiss(true);
				}
			}
		});

		initConfigChangeListener();

		this.requester = new MyCaptureRequester();
	}

	/**
	 * Builds the listener that handleConnected attaches to the client. Events may come from a
	 * non-UI thread, so handling is posted to mHandler. Only sampleRateProperty is acted on,
	 * clamped first; for example 20,000,000 becomes 12,000,000 before the capture length is
	 * recomputed.
	 */
	protected void initConfigChangeListener()
	{
		this.configChangeListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						String pn = evt.getPropertyName();
						if (pn.equalsIgnoreCase("centerFrequencyProperty"))
						{
						}
						else if (pn.equalsIgnoreCase("sampleRateProperty"))
						{
							long sampleRate = (Long) evt.getNewValue();
							if (sampleRate > MAX_SAMPLE_RATE)
							{
								sampleRate = MAX_SAMPLE_RATE;
							}

							updateCaptureLength(sampleRate);
						}
						else if (pn.equalsIgnoreCase("preselect")
								|| pn.equalsIgnoreCase("rx_lpf")
								|| pn.equalsIgnoreCase("front_lna")
								|| pn.equalsIgnoreCase("second_lna_gain")
								|| pn.equalsIgnoreCase("rxvga1_gain")
								|| pn.equalsIgnoreCase("rxvga2_gain")
								|| pn.equalsIgnoreCase("step_atten"))
						{
						}
						else if (pn.equalsIgnoreCase("warp_voltage"))
						{
						}
					}
				});
			}
		};
	}

	/**
	 * Watches connectionStateProperty on the factory. A connect with an AsyncMatchstiqController
	 * provider passes its client to handleConnected. A connect with any other provider, or a
	 * disconnect, goes to handleDisconnected. Exceptions are only printed.
	 */
	public void setConnectionFactory(ConnectionFactory connectionFactory)
	{
		System.out.println("setting connection factory " + connectionFactory);
		this.connectionFactory = connectionFactory;
		if (this.connectionFactory != null)
		{
			connectionFactory.getPropertyChangeSupport().addPropertyChangeListener(
					"connectionStateProperty", new PropertyChangeListener()
					{
						@Override
						public void propertyChange(PropertyChangeEvent event)
						{
							boolean connected = (Boolean) event.getNewValue();
							System.out.println("Connected State Changed: " + connected);

							try
							{
								if (connected)
								{
									if (connectionFactory.getDataControllerProvider() != null
											&& connectionFactory.getDataControllerProvider() instanceof AsyncMatchstiqController)
									{
										AsyncMatchstiqController amc = (AsyncMatchstiqController) connectionFactory
												.getDataControllerProvider();
										handleConnected(amc.getClient());
									}
									else
									{
										System.err.println("Unable to get client - must be a non-matchstiq connection? - "
												+ connectionFactory.getDataControllerProvider());
										handleDisconnected();
									}
								}
								else
								{
									handleDisconnected();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
		}
	}

	/** Shows the status on the progress dialog if it is showing, otherwise in a toast */
	protected void setStatus(final String status)
	{
		// Can be called from any thread because the UI work runs on mHandler. The dialog is
		// checked when the runnable runs, not when it is posted.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (recordingStatusDialog != null && recordingStatusDialog.isShowing())
				{
					recordingStatusDialog.setMessage(status);
				}
				else
				{
					Toast.makeText(getContext(), status, Toast.LENGTH_SHORT).show();
				}
			}
		};
		mHandler.post(r);
	}

	protected void updateCaptureLength()
	{
		updateCaptureLength(this.sampleRate);
	}

	/**
	 * Runs on mHandler and stores the rate first. In duration mode, 10 ms at 200,000 gives (10 /
	 * 1000) * 200,000 = 2,000 samples. In sample mode, 2,000 samples at 12,000,000 gives 0.1667
	 * ms. Unparseable input, such as an empty field, clears the computed field.
	 */
	protected void updateCaptureLength(final long sampleRate)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				SidekiqRxSamplesView.this.sampleRate = sampleRate;
				boolean timeBased = durationRadioButton.isChecked();
				if (timeBased)
				{
					String timeStr = durationEditText.getText().toString();
					try
					{
						long samples = (long) ((Double.parseDouble(timeStr) / 1000.0) * sampleRate);
						samplesEditText.setText(Long.toString(samples));
					}
					catch (Exception e)
					{
						samplesEditText.setText("");
					}
				}
				else
				{
					String samplesStr = samplesEditText.getText().toString();
					try
					{
						long samples = Long.parseLong(samplesStr);
						double timeMs = ((double) samples / sampleRate) * 1000.0;
						durationEditText.setText(String.format("%.4f", timeMs));
					}
					catch (Exception e)
					{
						durationEditText.setText("");
					}
				}
			}
		};
		mHandler.post(r);
	}

	public void setDataViewBinder(DataViewBinder basicView)
	{
		this.dataViewBinder = basicView;
	}

	/**
	 * Enables recording unless a capture is running, then registers for config changes. It stores
	 * the host and control port that runCaptureNow gives to each task.
	 */
	public void handleConnected(MatchstiqClient mclient)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				recordButton.setEnabled(captureTask == null || !captureTask.isRunning());

			}
		});

		client = mclient;
		client.addPropertyChangeListener(configChangeListener);

		address = client.getHostAddress();
		srfsPort = client.getControlPort();

		// A non-null lastConfig is the configuration left by the last capture. It is pushed back
		// to the device and to the FFT display, sent again after a 2 second sleep that blocks the
		// calling thread, and then cleared in finally so it is applied only once.
		if (lastConfig != null)
		{
			try
			{
				System.out.println("apply last configuration...");

				mclient.setConfiguration(lastConfig);
				if (dataViewBinder != null)
				{
					dataViewBinder.getFFTView().setDisplayCenterFrequency(lastConfig.getCenterFrequency());
					dataViewBinder.getFFTView().setDisplaySampleRate(lastConfig.getSampleRate());
				}

				// apply the configuration once more after a short delay
				try
				{
					Thread.sleep(2000);
					mclient.setConfiguration(lastConfig);
				}
				catch (Exception e1)
				{
				}
			}
			catch (Exception e)
			{
				System.err.println("Error restoring configuration");
				e.printStackTrace();
			}
			finally
			{
				lastConfig = null;
			}
		}

		try
		{
			// Reads the device's current configuration to seed the capture-length conversion,
			// clamped to MAX_SAMPLE_RATE.
			final MatchstiqRxConfig config = mclient.getConfiguration();
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					long sampleRate = config.getSampleRate();
					if (sampleRate > MAX_SAMPLE_RATE)
					{
						sampleRate = MAX_SAMPLE_RATE;
					}
					updateCaptureLength(sampleRate);
				}
			});
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Detaches the config listener and drops the client. The record button is disabled only when
	 * no capture is running, because a capture deliberately disconnects while it records.
	 */
	public void handleDisconnected()
	{
		System.out.println("SidekiqRxSamplesView::handleDisconnected()");

		if (client != null)
		{
			try
			{
				client.removePropertyChangeListener(configChangeListener);
			}
			catch (Exception e1)
			{
			}
			client = null;
		}

		if (captureTask == null || !captureTask.isRunning())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					SidekiqRxSamplesView.this.recordButton.setEnabled(false);
				}
			});
		}

	}

	protected void startRecording()
	{
		startCapture();
	}

	/**
	 * Builds a path of the same form that startCapture uses, under era/recordings in external
	 * storage.
	 */
	protected String getCaptureFileName()
	{
		File root = Environment.getExternalStorageDirectory();
		String timeStr = FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis()));
		File recordingRoot = new File(root, "/era/recordings/");
		File recordingFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.bin"));
		return recordingFile.getPath();
	}

	/**
	 * Runs on the UI thread. It refuses to start while a task is running and shows a
	 * non-cancelable, indeterminate dialog. A non-numeric recordings count dismisses the dialog
	 * and stops there.
	 */
	protected void startCapture()
	{
		if (captureTask != null && captureTask.isRunning())
		{
			Toast.makeText(getContext(), "Capture is already running!", Toast.LENGTH_LONG).show();
			return;
		}

		recordingStatusDialog = ProgressDialog.show(getContext(), "Recording", "Please Wait", true, false,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{

					}
				});

		int captureCount;
		try
		{
			captureCount = Integer.parseInt(totalRecordingsEditText.getText().toString());
		}
		catch (NumberFormatException e)
		{
			recordingStatusDialog.dismiss();
			Toast.makeText(getContext(), "Total recordings is invalid", Toast.LENGTH_LONG).show();
			return;
		}
		// A count of 1 or less, including 0 or negative values, runs a single capture.
		inMultiCapture = captureCount > 1;
		requestedCaptureTotal = captureCount;
		currentCaptures = 0;
		String totalSamplesString = samplesEditText.getText().toString();
		
		File root = Environment.getExternalStorageDirectory();
		String timeStr = FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis()));
		File recordingRoot = new File(root, "/era/recordings/");
		// Creates the recordings directory tree so the task can write into it. Any exception is
		// ignored.
		if(!recordingRoot.exists()){
			try
			{
				recordingRoot.mkdirs();
			}
			catch (Exception e)
			{
			}
		}
		// Both files share the timestamp prefix, so a capture's data and metadata pair up by name.
		File recordingFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.bin"));
		File metadataFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.txt"));

		runCapture(recordingFile, metadataFile, totalSamplesString);
	}

	/**
	 * Queues the capture on starterPool and returns immediately. It is also used by
	 * handleCaptureEnded to chain the next capture in a set.
	 */
	protected void runCapture(final File outputFileName, final File metadataFile,
			final String totalSamplesString)
	{
		starterPool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				runCaptureNow(outputFileName, metadataFile, totalSamplesString);
			}
		});
	}

	/**
	 * Runs on the executor thread. The device configuration is read only for a single capture or
	 * the first capture of a set; later captures in the set reuse the lastConfig read then.
	 */
	protected void runCaptureNow(File outputFileName, File metadataFile, String totalSamplesString)
	{
		lastTotalSamplesString = totalSamplesString;
		if (!inMultiCapture || currentCaptures == 0)
		{
			lastConfig = null; // Go to client to get this again if its the first
								// in a set of multi-captures
		}
		captureTask = new MatchstiqRxSamplesTask();
		long samples = 0L;
		try
		{
			samples = Long.parseLong(totalSamplesString);
		}
		catch (Exception e)
		{
			// An invalid sample count ends the capture through the requester, so reconnecting and
			// dismissing the dialog still happen.
			requester.handleCaptureEnded(false, "Sample count is invalid");
			return;
		}

		if (!inMultiCapture || currentCaptures == 0)
		{
			try
			{
				// Uses the client stored by handleConnected, and a failure ends the capture
				// through the requester. Clamping the rate here means the recorded config, and the
				// one reapplied on reconnect, never exceeds MAX_SAMPLE_RATE.
				lastConfig = client.getConfiguration();
				if (lastConfig.getSampleRate() > MAX_SAMPLE_RATE)
				{
					lastConfig.setSampleRate(MAX_SAMPLE_RATE); // cap the sample rate at the maximum
				}
			}
			catch (Exception e)
			{
				System.err.println("Error getting current configuration!");
				requester.handleCaptureEnded(false, "Error reading configuration: " + e);
				return;
			}
		}

		captureTask.setConfig(lastConfig);
		captureTask.setTotalSample(samples);
		captureTask.setRequester(requester);
		captureTask.setOutputFile(outputFileName);
		captureTask.setMetadataFile(metadataFile);
		captureTask.setAddress(address);
		captureTask.setSrfsPort(srfsPort);

		if (inMultiCapture)
		{
			// Incremented before the flags are set, so currentCaptures is the 1-based number of
			// this capture. With a total of 3, capture 1 gets kill true and restart false, capture
			// 2 gets both false, and capture 3 gets kill false and restart true. A single capture
			// gets both true.
			currentCaptures++;
		}
		captureTask.setSrfsKillEnabled(!inMultiCapture || currentCaptures == 1); // true
																															// for
																															// non-mult,
																															// or
																															// for
																															// first
																															// in
																															// multi
		captureTask.setSrfsRestartEnabled(!inMultiCapture
				|| currentCaptures == requestedCaptureTotal); // true for
																													// non-multi,
																													// or
																													// for
																													// last
																													// in
																													// multi

		captureTask.start();
	}

	/**
	 * Receives the task's callbacks. Anything that touches widgets is posted to mHandler, either
	 * directly or through setStatus.
	 */
	protected class MyCaptureRequester implements CaptureRequester
	{
		@Override
		public void handleCaptureStarting()
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!inMultiCapture)
					{
						setStatus("Initializing capture...");
					}
					else
					{
						setStatus(String.format("[Capture #%d] %s", currentCaptures, "Initializing capture..."));
					}
				}
			});

			// Drops the factory connection before recording and then blocks the callback thread
			// for 2 seconds.
			if (connectionFactory != null)
			{
				connectionFactory.disconnectNow();
				try
				{
					Thread.sleep(2000L);
				}
				catch (Exception e)
				{
				}
			}
		}

		@Override
		public void handleCaptureEnded(final boolean normal, final String errorMessage)
		{
			// Chains the next capture only while the set is incomplete and the last one ended
			// normally. It uses fresh timestamped names and the saved sample count. With a total
			// of 3, the chain stops once currentCaptures reaches 3; an abnormal end stops the set
			// early.
			if (inMultiCapture && requestedCaptureTotal != currentCaptures && normal)
			{
				// Do another capture!

				File root = Environment.getExternalStorageDirectory();
				String timeStr = FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis()));
				File recordingRoot = new File(root, "/era/recordings/");
				File recordingFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.bin"));
				File metadataFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.txt"));

				runCapture(recordingFile, metadataFile, lastTotalSamplesString);
				return;
			}

			// Reconnects after a 2 second pause. A reconnect failure is only printed, and the
			// dialog is still dismissed below.
			if (connectionFactory != null)
			{
				setStatus("Connecting back to SRFS...");

				try
				{
					Thread.sleep(2000L);
				}
				catch (Exception e)
				{
				}

				try
				{
					connectionFactory.connectNow();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Because the dialog is dismissed before setStatus's own posted runnable runs,
					// the final status appears as a toast.
					recordingStatusDialog.dismiss();

					if (normal)
					{
						setStatus("Capture Complete - output @ "
								+ captureTask.getOutputFile().getAbsolutePath());
					}
					else
					{
						setStatus("Capture Failed!");
					}

					if (!normal)
					{
						Toast.makeText(getContext(), "Capture failed: " + errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public void handleMajorStatus(final String status)
		{
			System.out.println("Major Status: " + status + " *********************************************");

			// In multi-capture mode the status is prefixed with the current capture number, for
			// example "[Capture #2] ...".
			if (!inMultiCapture)
			{
				setStatus(status);
			}
			else
			{
				setStatus(String.format("[Capture #%d] %s", currentCaptures, status));
			}
		}

		@Override
		public void handleCommandOutput(String line, boolean error)
		{
			// Command output is only written to standard output and is not shown in the view.
			System.out.println("Output: " + line);
		}
	}
}
