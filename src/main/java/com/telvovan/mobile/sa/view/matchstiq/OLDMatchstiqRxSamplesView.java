package com.telvovan.mobile.sa.view.matchstiq;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvovan.era.capture.CaptureRequester;
import com.telvovan.era.capture.MatchstiqRxSamplesTask;
import com.telvovan.mobile.sa.ConnectionFactory;
import com.telvovan.mobile.sa.R;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This panel provides a UI for the MatchstiqRxSamplesTask.
 */
public class OLDMatchstiqRxSamplesView extends FrameLayout {

	protected EditText captureLengthTimeTextField;
	protected EditText captureLengthSamplesTextField;
	protected TextView statusLabel;
	protected ProgressBar statusBar;
	protected RadioButton durationRadioButton;
	protected RadioButton totalSamplesRadioButton;
	protected Button captureButton;
	protected MatchstiqClient client = null;
	protected String address = "";
	protected int srfsPort = -1;
	protected Handler mHandler;
	protected PropertyChangeListener configChangeListener = null;
	protected MatchstiqRxSamplesTask captureTask = null;
	/**
	 * With one thread, captures start one at a time and off the UI thread. runCaptureNow blocks
	 * while it reads the configuration from the client.
	 */
	protected ExecutorService starterPool = Executors.newSingleThreadExecutor();
	protected boolean preventOverwrite = true;
	protected MatchstiqRxConfig lastConfig = null;
	protected EditText recordingCountSpinner;
	protected CaptureRequester requester = null;
	protected ConnectionFactory connectionFactory = null;
	protected boolean inMultiCapture = false;
	protected int requestedCaptureTotal = 0;
	protected int currentCaptures = 0;
	protected String lastOutputFilename;
	protected String lastTotalSamplesString;
	// The last sample rate that was applied.  Use this to calculate sample length.  This defaults to 1 so that if
	// SRFS is down we can still type in lengths.
	protected long sampleRate = 1;
	// If we want to cap the sample rate to a certain maximum
    public static final long MAX_SAMPLE_RATE = Long.getLong("rx_samples.max_sample_rate", 12000000L);

	public OLDMatchstiqRxSamplesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public OLDMatchstiqRxSamplesView(Context context) {
		super(context);

		initView();
	}

	public OLDMatchstiqRxSamplesView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    initView();
	}

	protected void initView() {
		// Inflate the XML layout
		View v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.matchstiq_config_layout, null);
		addView(v);

		// The handler is bound to the constructing thread's looper. Every UI update in this class
		// is posted through it, because client and capture callbacks arrive on other threads.
		mHandler = new Handler();

	    initMisc();
	}

	protected void initMisc() {
		configChangeListener = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				// Always do UI changes from a runnable
				mHandler.post(new Runnable() {
					public void run() {
						String pn = evt.getPropertyName();
						if (pn.equalsIgnoreCase("centerFrequencyProperty")) {
							// Center frequency is not shown here
						} else if (pn.equalsIgnoreCase("sampleRateProperty")) {
							long sampleRate = (Long)evt.getNewValue();
							// The rate is capped so that capture lengths are computed at no more
							// than MAX_SAMPLE_RATE.
							if (sampleRate > MAX_SAMPLE_RATE) {
								sampleRate = MAX_SAMPLE_RATE;
							}
							updateCaptureLength(sampleRate);
						} else if (    pn.equalsIgnoreCase("preselect") ||
								       pn.equalsIgnoreCase("rx_lpf") ||
								       pn.equalsIgnoreCase("front_lna") ||
								       pn.equalsIgnoreCase("second_lna_gain") ||
								       pn.equalsIgnoreCase("rxvga1_gain") ||
								       pn.equalsIgnoreCase("rxvga2_gain") ||
								       pn.equalsIgnoreCase("step_atten")
								   ) {
							// Known values are not shown on the display
						} else if (pn.equalsIgnoreCase("warp_voltage")) {
							// Warp voltage is not shown to the user
						}
					}
				});
			}
		};

		requester = new CaptureRequester() {
			@Override
			public void handleCaptureStarting() {
				mHandler.post(new Runnable() {
					public void run() {
						if (!inMultiCapture) {
							setStatus("Initializing capture...");
						} else {
							setStatus(String.format("[Capture #%d] %s", currentCaptures, "Initializing capture..."));
						}
						statusLabel.setVisibility(View.VISIBLE);
						statusBar.setVisibility(View.VISIBLE);
					}
				});

				if (connectionFactory != null) {
					// This runs on the thread that calls the requester, not the UI thread. The
					// status is posted first so it appears before the two second wait and the
					// connect/disconnect.
					try {Thread.sleep(2000); } catch (Exception e) {}
					connectionFactory.connectDisconnect();
				}
			}

			@Override
			public void handleCaptureEnded(final boolean normal, final String errorMessage) {
				// Have we not captured everything we want?  If so, do the next capture.
				if (inMultiCapture && (requestedCaptureTotal != currentCaptures) && normal) {
					runCapture(lastOutputFilename, lastTotalSamplesString);
				} else {
					// OK - we're done
					setCaptureControlsEnabled(true);
					if (connectionFactory != null) {
						setStatus("Connecting back to SRFS...");
						try {Thread.sleep(2000); } catch (Exception e) {}
						connectionFactory.connectDisconnect();
					}

					mHandler.post(new Runnable() {
						public void run() {
							statusBar.setVisibility(View.INVISIBLE);
							if (normal) {
								setStatus("Capture Complete" + " - " + "output @ " + captureTask.getOutputFile().getAbsolutePath());
							} else {
								setStatus("Capture Failed!");
							}
							if (!normal) {
								Toast.makeText(getContext(), "Capture failed: " + errorMessage, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}

			@Override
			public void handleMajorStatus(String status) {
				System.out.println("Major Status: " + status + " *********************************************");
				if (!inMultiCapture) {
					setStatus(status);
				} else {
					setStatus(String.format("[Capture #%d] %s", currentCaptures, status));
				}
			}

			@Override
			public void handleCommandOutput(String line, boolean error) {
				System.out.println("Output: " + line);
			}
		};
	}

	protected void setStatus(final String status) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(status);
			}
		};
		mHandler.post(r);
	}


	// Pass in the ControlPanel that will allow connect/disconnect.
	public void setControlPanel(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	// Use the last sample rate that we know about to update the length
	protected void updateCaptureLength() {
		updateCaptureLength(this.sampleRate);
	}

	protected void updateCaptureLength(final long sampleRate) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The rate is stored so that the no-argument updateCaptureLength() reuses it
				// later.
				OLDMatchstiqRxSamplesView.this.sampleRate = sampleRate;
				boolean timeBased = durationRadioButton.isChecked();
				if (timeBased == true) {
					// Calculate total samples
					String timeStr = captureLengthTimeTextField.getText().toString();
					try {
						// The time field is in milliseconds. For example, 10 ms at 12,000,000
						// samples/s gives 120000 samples. Text that is not a number clears the
						// samples field.
						long samples = (long)((Double.parseDouble(timeStr) / 1e3) * sampleRate);
						captureLengthSamplesTextField.setText(Long.toString(samples));
					} catch (Exception e) {
						captureLengthSamplesTextField.setText("");
					}
				} else {
					// Calculate time
					String samplesStr = captureLengthSamplesTextField.getText().toString();
					try {
						long samples = Long.parseLong(samplesStr);
						// The reverse direction: 120000 samples at 12,000,000 samples/s shows as
						// 10.0000 ms.
						double timeMs = (samples / (double)sampleRate) * 1e3;
						captureLengthTimeTextField.setText(String.format("%.4f", timeMs));
					} catch (Exception e) {
						captureLengthTimeTextField.setText("");
					}
				}
			}
		};
		mHandler.post(r);
	}

	// Called when connected to SRFS so we can get updated settings
    public void handleConnected(MatchstiqClient client) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The button is enabled on connect only if no capture task is still running.
				captureButton.setEnabled(true && ((captureTask == null) || !captureTask.isRunning()));
			}
		});

        this.client = client;
        this.client.addPropertyChangeListener(configChangeListener);
        this.address = this.client.getHostAddress();
        this.srfsPort = this.client.getControlPort();

		// Make sure we put back the correct configuration before using it
		if (lastConfig != null) {
			try {
				System.out.println("apply last configuration...");
				// The configuration saved before the capture is put back on reconnect. It is sent
				// a second time after two seconds, and any error on that second send is ignored.
				this.client.setConfiguration(lastConfig);
				// Send it again after a short delay; errors here are ignored
				try {
					Thread.sleep(2000);
					this.client.setConfiguration(lastConfig);
				} catch (Exception e) {}
			} catch (Exception e) {
				System.err.println("Error restoring configuration");
				e.printStackTrace();
			} finally {
				// This clears the saved configuration whether or not the restore worked, so it is
				// applied on one reconnect only.
				lastConfig = null;
			}
		}

		try {
			final MatchstiqRxConfig config = this.client.getConfiguration();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Calculate total time and places in the total sample field
					long sampleRate = config.getSampleRate();
					// Limit if someone has a higher sample rate
					if (sampleRate > MAX_SAMPLE_RATE) {
						sampleRate = MAX_SAMPLE_RATE;
					}
					updateCaptureLength(sampleRate);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // Let panel know we are no longer connected
    public void handleDisconnected() {
        System.out.println("MatchstiqRxSamplesWindow::handleDisconnected()");
        if (this.client != null) {
            this.client.removePropertyChangeListener(configChangeListener);
            this.client = null;
        }
        mHandler.post(new Runnable() {
        	@Override
        	public void run() {
        		// The button stays disabled until handleConnected runs again.
        		captureButton.setEnabled(false);
        	}
        });
    }

	protected void setCaptureControlsEnabled(boolean enabled) {
		final boolean e = enabled;
		Runnable r = new Runnable() {
			public void run() {
				durationRadioButton.setEnabled(e);
				captureLengthTimeTextField.setEnabled(e && durationRadioButton.isChecked());
				totalSamplesRadioButton.setEnabled(e);
				captureLengthSamplesTextField.setEnabled(e && totalSamplesRadioButton.isChecked());
				captureButton.setEnabled(e);
				recordingCountSpinner.setEnabled(e);
			}
		};
		mHandler.post(r);
	}

	protected String getCaptureFileName() {
		// This is a fixed name. Repeated captures rely on the numbering in runCaptureNow to avoid
		// overwriting earlier files.
		return ("capture.bin");
	}

	protected void startCapture() {
		if ((captureTask != null) && (captureTask.isRunning())) {
			Toast.makeText(getContext(), "Capture is already running!",
					Toast.LENGTH_LONG).show();
		} else {
			setCaptureControlsEnabled(false);
			int captureCount;
			try {
				captureCount = Integer.parseInt(recordingCountSpinner.getText().toString());
			} catch (NumberFormatException e) {
				setCaptureControlsEnabled(true);
				Toast.makeText(getContext(), "Recording count is invalid", Toast.LENGTH_LONG).show();
				return;
			}
			// A count above 1 switches to a series, where each normal end starts the next capture.
			this.inMultiCapture = (captureCount > 1);
			this.requestedCaptureTotal = captureCount;
			// This is reset so the series is counted from zero again.
			this.currentCaptures = 0;
			String outputFileName = getCaptureFileName();
			String totalSamplesString = captureLengthSamplesTextField.getText().toString();
			runCapture(outputFileName, totalSamplesString);
		}
	}

	protected void runCapture(final String outputFileName, final String totalSamplesString) {
		starterPool.submit(new Runnable() {
			public void run() {
				runCaptureNow(outputFileName, totalSamplesString);
			};
		});
	}

	protected void runCaptureNow(String outputFileName, String totalSamplesString) {
		// Save this so we know what the last one was
		this.lastOutputFilename = outputFileName;
		this.lastTotalSamplesString = totalSamplesString;
		
		// Clear the saved configuration on the first capture; it is read again below so it can be restored
		if (!inMultiCapture || (currentCaptures == 0)) {
			this.lastConfig = null;
		}

		captureTask = new MatchstiqRxSamplesTask();
		
		// If we are naming files dynamically, change as necessary
		File localSaveFile = new File(outputFileName);
		String basefileName = new File(outputFileName).getName();
		File metadataFile;
		if (basefileName.contains(".")) {
			// The metadata name replaces the last extension with .txt, or appends .txt when the
			// name has no period.
			metadataFile = new File(basefileName.substring(0, basefileName.lastIndexOf(".")) + ".txt");
		} else {
			metadataFile = new File(basefileName + ".txt");
		}

		int i = 1;
		// A new name is tried when either the data file or its .txt metadata file already
		// exists. Each try numbers the original name, so capture.bin becomes capture1.bin and
		// capture1.txt, then capture2.bin and capture2.txt.
		while ((localSaveFile.exists() || metadataFile.exists()) && preventOverwrite) {
			String originalFilename = new File(outputFileName).getName();
			String name;
			String metadataName;
			// Append the number before the extension, or at the end if no extension exists
			int periodIndex = originalFilename.lastIndexOf(".");
			if (periodIndex < 0) {
				name = originalFilename + i;
				metadataName = originalFilename + i + ".txt";
			} else {
				name = originalFilename.substring(0, periodIndex) + i + originalFilename
						.substring(periodIndex, originalFilename.length());
				metadataName = originalFilename.substring(0, periodIndex) + i + ".txt";
			}
			System.out.println("Trying name: " + name);
			localSaveFile = new File(localSaveFile.getParent(), name);
			metadataFile = new File(metadataFile.getParent(), metadataName);
			i++;
		}

		long samples;
		try {
			samples = Long.parseLong(totalSamplesString);
		} catch (Exception e) {
			// An unparsable count goes through the normal end path. That path re-enables the
			// controls and shows the failure toast.
			requester.handleCaptureEnded(false, "Sample count is invalid");
			return;
		}

		if (!inMultiCapture || (currentCaptures == 0)) {
			// Get the last configuration before we change anything
			try {
				lastConfig = client.getConfiguration();
				// See if someone selected a really high rate
				if (lastConfig.getSampleRate() > MAX_SAMPLE_RATE) {
					lastConfig.setSampleRate(MAX_SAMPLE_RATE);
				}
			} catch (Exception e) {
				System.err.println("Error getting current configuration!");
				requester.handleCaptureEnded(false, "Error reading configuration: " + e);
				return;
			}
		}

		// Later captures in a series reuse the configuration read on the first capture, because
		// SRFS may be down after capture #1 has killed it.
		captureTask.setConfig(lastConfig);
		captureTask.setTotalSample(samples);
		captureTask.setRequester(requester);

		captureTask.setOutputFile(localSaveFile);
		captureTask.setMetadataFile(metadataFile);

		captureTask.setAddress(address);
		captureTask.setSrfsPort(srfsPort);
		
		if (inMultiCapture) {
			// This is incremented before the kill and restart flags are set, so the first capture
			// of a series is counted as 1.
			currentCaptures++;
		}
		// Set restart and kill appropriately
		captureTask.setSrfsKillEnabled(!inMultiCapture || (currentCaptures == 1));
		// Restart is enabled only after the last capture of a series, so SRFS stays down between
		// captures. With 3 captures, capture #1 kills SRFS, #2 does neither and #3 restarts it. A
		// single capture does both.
		captureTask.setSrfsRestartEnabled(!inMultiCapture || (currentCaptures == requestedCaptureTotal));

		captureTask.start();
	}
}
