/*
 * Shows an Android panel that records raw receive samples from a Matchstiq device into files under
 * external storage. The user types either a duration in milliseconds or a sample count, and the
 * other field is recalculated from the current sample rate, which comes from the client's
 * configuration and its change events and is capped at MAX_SAMPLE_RATE. Connection-state events
 * from the ConnectionFactory attach or detach the client and enable or disable the record button.
 * Pressing record hands each capture to a single-thread executor that builds a
 * MatchstiqRxSamplesTask. The inner requester reports status, drops the connection before a
 * capture, chains the next capture of a multi-capture run and reconnects when the run ends.
 */
package com.telvovan.mobile.sa.view.matchstiq;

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

public class MatchstiqRxSamplesView extends FrameLayout {

    /**
     * Cap on the sample rate, used both for the duration/sample conversion and in the
     * configuration passed to each capture; read from the system property
     * rx_samples.max_sample_rate, and 12000000 when that property is unset or not a number.
     */
    public final static long MAX_SAMPLE_RATE = Long.getLong("rx_samples.max_sample_rate", 12000000);
    
    /**
     * Callback for the owner of this view; the cancel button is the only caller shown and always
     * passes true.
     */
    public static interface MatchstiqRecordViewActionHandler {
        void handleDismiss(boolean committed);
    }
    
    /**
     * Timestamp prefix shared by the .bin and .txt files of one capture, so both files of a pair
     * carry the same prefix.
     */
    public static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss");
    
    /**
     * Created with the view, so it posts to the looper of the thread that built the view; every
     * widget update in this class goes through it.
     */
    protected Handler mHandler = new Handler();
    
    protected ConnectionFactory connectionFactory = null;

    /**
     * Most recent capture task; its isRunning() state blocks a second start and decides whether
     * connection changes may touch the record button.
     */
    protected MatchstiqRxSamplesTask captureTask = null;

    
    protected RadioButton durationRadioButton;
    protected EditText durationEditText;
    
    protected RadioButton sampleCountRadioButton;
    protected EditText samplesEditText;
    
    protected EditText totalRecordingsEditText;
    
    protected Button recordButton;
    protected Button cancelRecordButton;
    protected MatchstiqClient client = null;
    
    /**
     * Copied from the client on connect and handed to every capture task; left unchanged on
     * disconnect.
     */
    protected String address = "";
    
    protected int srfsPort = -1;
    
    /**
     * Configuration read at the first capture of a run, with its sample rate capped; every capture
     * of the run reuses it, and handleConnected reapplies it once and then clears it.
     */
    protected MatchstiqRxConfig lastConfig = null;

    /**
     * Rate behind the last conversion between duration and sample count; 200000 until a
     * configuration or sampleRateProperty event supplies one.
     */
    protected long sampleRate = 200000;
    
    protected PropertyChangeListener configChangeListener = null;
    
    /**
     * One worker thread, so captures are prepared one at a time and off the thread that owns
     * mHandler.
     */
    protected ExecutorService starterPool = Executors.newSingleThreadExecutor();
    
    
    /**
     * Multi-capture state: inMultiCapture is set when more than one recording is requested, and
     * currentCaptures counts the captures started so far in that mode.
     */
    protected boolean inMultiCapture = false;
    protected int requestedCaptureTotal = 0;
    protected int currentCaptures = 0;
    
    /**
     * Kept so each chained capture of a run uses the same sample count as the first.
     */
    protected String lastTotalSamplesString;
    
    protected ProgressDialog recordingStatusDialog = null;
    
    protected boolean preventOverwrite = true;

    protected CaptureRequester requester = null;

    protected DataViewBinder dataViewBinder = null;
    
    protected MatchstiqRecordViewActionHandler actionHandler = null;
    
    
    public MatchstiqRxSamplesView(Context context) {
        super(context);
        initView();
    }

    public MatchstiqRxSamplesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MatchstiqRxSamplesView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    public void setActionHandler(MatchstiqRecordViewActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    /**
     * Inflates the layout, wires the widgets, then builds the config listener and the capture
     * requester. Listeners may name widgets assigned further down because they only run on later
     * user events.
     */
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.matchstiq_rx_samples_view, null);

        addView(v);
        
        durationRadioButton = (RadioButton) v.findViewById(R.id.durationRadioButton);
        // The two radio buttons are toggled by hand; choosing duration disables the sample field
        // so only duration edits drive the recalculation.
        durationRadioButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                sampleCountRadioButton.setChecked(false);
                samplesEditText.setEnabled(false);
                durationEditText.setEnabled(true);
            }
        });
        
        durationEditText = (EditText) v.findViewById(R.id.durationEditText);
        durationEditText.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("New Duration: " + s);
                // Only the enabled field triggers a recalculation, so when updateCaptureLength
                // writes into the disabled field, that field's watcher does nothing and the two
                // watchers cannot loop.
                if (durationEditText.isEnabled()) {
                    updateCaptureLength();
                }
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
            }
        });
        
        sampleCountRadioButton = (RadioButton) v.findViewById(R.id.sampleCountRadioButton);
        sampleCountRadioButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                durationRadioButton.setChecked(false);
                samplesEditText.setEnabled(true);
                durationEditText.setEnabled(false);
            }
        });
        
        samplesEditText = (EditText) v.findViewById(R.id.samplesEditText);
        samplesEditText.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("New Sample Count: " + s + " (" + count + ")");
                if (samplesEditText.isEnabled()) {
                    updateCaptureLength();
                }
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
            }
        });
        
        totalRecordingsEditText = (EditText) v.findViewById(R.id.totalRecordingsEditText);
        
        recordButton = (Button) v.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // Hides the soft keyboard; any failure is ignored so recording still starts.
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(MatchstiqRxSamplesView.this.getWindowToken(), 0);
                } catch (Exception ex) {
                }
                
                startRecording();
            }
        });
        
        cancelRecordButton = (Button) v.findViewById(R.id.cancelRecordButton);
        cancelRecordButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (actionHandler != null) {
                    actionHandler.handleDismiss(true);
                }
            }
        });
        
        
        initConfigChangeListener();
        
        requester = new MyCaptureRequester();
    }
    
    /**
     * Events from the client are posted to mHandler before handling. Only sampleRateProperty
     * changes anything; the other property names fall into empty branches.
     */
    protected void initConfigChangeListener () {
        configChangeListener = new PropertyChangeListener() {
            
            public void propertyChange(final PropertyChangeEvent event) {
                mHandler.post(new Runnable() {

                    public void run() {
                        String pn = event.getPropertyName();
                        if (pn.equalsIgnoreCase("centerFrequencyProperty")) {
                            // center frequency changes do not affect the capture length
                            
                        } else if (pn.equalsIgnoreCase("sampleRateProperty")) {
                            // The new value must be a Long. It is capped before use, so an event
                            // of 20000000 becomes 12000000 with the default cap.
                            long sampleRate = (Long) event.getNewValue();
                            if (sampleRate > MAX_SAMPLE_RATE) {
                                sampleRate = MAX_SAMPLE_RATE;
                            }
                            updateCaptureLength(sampleRate);
                            
                        } else if (pn.equalsIgnoreCase("preselect") || pn.equalsIgnoreCase("rx_lpf") ||
                                pn.equalsIgnoreCase("front_lna") ||  pn.equalsIgnoreCase("second_lna_gain") ||
                                pn.equalsIgnoreCase("rxvga1_gain") ||  pn.equalsIgnoreCase("rxvga2_gain") ||
                                pn.equalsIgnoreCase("step_atten")) {
                            
                        } else if (pn.equalsIgnoreCase("warp_voltage")) {
                            
                        }
                    }
                });
            }
        };
    }
    
    /**
     * Each non-null factory gets one more listener on connectionStateProperty. A true state counts
     * as connected only when the factory's provider is an AsyncMatchstiqController; any other
     * provider, or a false state, is handled as a disconnect.
     */
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        System.out.println("setting connection factory " + connectionFactory);
        this.connectionFactory = connectionFactory;
        if (this.connectionFactory != null) {
            // need to listen to the connection factory
            connectionFactory.getPropertyChangeSupport().addPropertyChangeListener(
                    "connectionStateProperty", new PropertyChangeListener() {

                        public void propertyChange(PropertyChangeEvent evt) {
                            // The event value must be a Boolean; a failed cast is thrown before
                            // the try block below.
                            boolean newState = (Boolean) evt.getNewValue();
                            System.out.println("Connected State Changed: " + newState);

                            try {
                                if (newState) {
                                    if (connectionFactory.getDataControllerProvider() == null
                                            || !(connectionFactory.getDataControllerProvider() instanceof AsyncMatchstiqController)) {
                                        System.err
                                                .println("Unable to get client - must be a non-matchstiq connection? - "
                                                        + connectionFactory.getDataControllerProvider());
                                        handleDisconnected();

                                    } else {
                                        AsyncMatchstiqController amc = (AsyncMatchstiqController) connectionFactory
                                                .getDataControllerProvider();
                                        handleConnected(amc.getClient());
                                    }
                                } else {
                                    handleDisconnected();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Runs on mHandler: the text goes into the recording dialog while it is showing, otherwise it
     * becomes a short toast.
     */
    protected void setStatus(final String status) {
        Runnable r = new Runnable() {
            
            public void run() {
                if (recordingStatusDialog != null && recordingStatusDialog.isShowing()) {
                    recordingStatusDialog.setMessage(status);
                } else {
                    Toast.makeText(getContext(), status, Toast.LENGTH_SHORT).show();
                }
            }
        };
        mHandler.post(r);
    }
    
    protected void updateCaptureLength() {
        updateCaptureLength(sampleRate);
    }
    
    /**
     * Posts the work, so the stored rate and the fields change on mHandler's thread. Duration
     * mode: 500 ms at 200000 gives (500 / 1000) * 200000 = 100000 samples, truncated to a whole
     * number. Sample mode: 300000 samples at 12000000 gives 25.0000 ms. Text that fails to parse
     * clears the other field; a zero rate in sample mode gives Infinity or NaN text, not an
     * exception.
     */
    protected void updateCaptureLength(final long sampleRate) {
        Runnable r = new Runnable() {
            
            public void run() {
                MatchstiqRxSamplesView.this.sampleRate = sampleRate;
                boolean timeBased = durationRadioButton.isChecked();
                if (timeBased) {
                    String timeStr = durationEditText.getText().toString();
                    try {
                        double timeMs = Double.parseDouble(timeStr);
                        long samples = (long) ((timeMs / 1000) * sampleRate);
                        samplesEditText.setText(Long.toString(samples));
                    } catch (Exception ex) {
                        samplesEditText.setText("");
                    }
                } else {
                    String samplesStr = samplesEditText.getText().toString();
                    try {
                        long samples = Long.parseLong(samplesStr);
                        double timeMs = (samples / (double) sampleRate) * 1000;
                        durationEditText.setText(String.format("%.4f", timeMs));
                    } catch (Exception ex) {
                        durationEditText.setText("");
                    }
                }
            }
        };
        mHandler.post(r);
    }

    public void setDataViewBinder(DataViewBinder basicView) {
        this.dataViewBinder = basicView;
    }

    /**
     * Enables recording unless a capture is running, subscribes to config changes and records the
     * address and port. A stored lastConfig is applied, the FFT display updated, and the config
     * applied again after 2 s, which blocks the calling thread. It then reads the device
     * configuration and refreshes the capture length.
     */
    public void handleConnected(MatchstiqClient client) {
        mHandler.post(new Runnable() {
            public void run() {
                recordButton.setEnabled(captureTask == null || !captureTask.isRunning());
            }
        });

        
        this.client = client;
        client.addPropertyChangeListener(configChangeListener);
        this.address = client.getHostAddress();
        this.srfsPort = client.getControlPort();

        // A non-null lastConfig here is the configuration read at the start of the last capture
        // run, so reconnecting after a capture puts those settings back on the device.
        if (lastConfig != null) {
            try {
                System.out.println("apply last configuration...");
                client.setConfiguration(lastConfig);
                if (dataViewBinder != null) {
                    dataViewBinder.getFFTView().setDisplayCenterFrequency(lastConfig.getCenterFrequency());
                    dataViewBinder.getFFTView().setDisplaySampleRate(lastConfig.getSampleRate());
                }

                // apply the configuration a second time after a short delay
                try {
                    Thread.sleep(2000);
                    client.setConfiguration(lastConfig);
                } catch (Exception ex) {
                }

            } catch (Exception ex) {
                System.err.println("Error restoring configuration");
                ex.printStackTrace();
            } finally {
                // Cleared in finally so the restore happens at most once, even when it fails.
                lastConfig = null;
            }
        }

        try {
            // Read on the calling thread; only the capped rate and the field update are posted.
            final MatchstiqRxConfig config = client.getConfiguration();
            mHandler.post(new Runnable() {

                public void run() {

                    long sampleRate = config.getSampleRate();
                    if (sampleRate > MAX_SAMPLE_RATE) {
                        sampleRate = MAX_SAMPLE_RATE;
                    }
                    updateCaptureLength(sampleRate);

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
    /**
     * Detaches the client and stops config events. The record button is disabled only while no
     * capture is running, because captures disconnect the factory themselves.
     */
    public void handleDisconnected() {
        System.out.println("MatchstiqRxSamplesView::handleDisconnected()");
        if (client != null) {
            try {
                // stop listening for config changes
                client.removePropertyChangeListener(configChangeListener);
            } catch (Exception ex) {
            }
            this.client = null;
        }

        if (captureTask == null || !captureTask.isRunning()) {
            mHandler.post(new Runnable() {
                public void run() {
                    recordButton.setEnabled(false);
                }
            });
        }
    }
    
    protected void startRecording() {
        startCapture();
    }

    /**
     * Builds the same kind of path as startCapture, under era/recordings on external storage,
     * without creating the folder.
     */
    protected String getCaptureFileName() {
        File root = Environment.getExternalStorageDirectory();
        String timeStr = FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis()));
        File recordingRoot = new File(root, "/era/recordings/");
        File recordingFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.bin"));
        return recordingFile.getPath();
    }

    /**
     * Refuses to start while a task runs. Otherwise it shows a non-cancellable progress dialog,
     * reads the recording count, resets the run counters, builds the file pair and queues the
     * first capture.
     */
    protected void startCapture() {
        if (captureTask != null && captureTask.isRunning()) {
            Toast.makeText(getContext(), "Capture is already running!", Toast.LENGTH_LONG)
                    .show();
        } else {
            recordingStatusDialog = ProgressDialog.show(getContext(), "Recording", "Please Wait", true, false,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            int captureCount;
            try {
                // A count that is not a number dismisses the dialog and returns before any run
                // state changes. A count of 0 or below still runs one plain capture, because
                // inMultiCapture stays false.
                captureCount = Integer.parseInt(totalRecordingsEditText.getText()
                        .toString());
            } catch (NumberFormatException ex) {
                recordingStatusDialog.dismiss();
                Toast.makeText(getContext(), "Recording count is invalid", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // For a count of 3: inMultiCapture is true, requestedCaptureTotal is 3 and
            // currentCaptures starts at 0.
            inMultiCapture = captureCount > 1;
            requestedCaptureTotal = captureCount;
            currentCaptures = 0;

            String totalSamplesString = samplesEditText.getText().toString();

            File root = Environment.getExternalStorageDirectory();
            String timeStr = FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis()));
            File recordingRoot = new File(root, "/era/recordings/");
            // The folder is created only here; the result of mkdirs is not checked.
            if (!recordingRoot.exists()) {
                try {
                    recordingRoot.mkdirs();
                } catch (Exception ex) {
                }
            }
            // Both names use the same timeStr, so the data and metadata files share a prefix.
            final File recordingFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.bin"));
            final File metadataFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.txt"));

            runCapture(recordingFile, metadataFile, totalSamplesString);

        }
    }


    
    /**
     * Queued on starterPool so runCaptureNow, and any requester callbacks made on that thread,
     * stay off mHandler's thread.
     */
    protected void runCapture (final File outputFileName, final File metadataFile, final String totalSamplesString) {
        starterPool.submit(new Runnable() {
            
            public void run() {
                runCaptureNow(outputFileName, metadataFile, totalSamplesString);
            }
        });
    }
    
    /**
     * Reads the sample count and configuration, fills a new task, sets the SRFS kill and restart
     * flags for this position in the run, and starts it.
     */
    protected void runCaptureNow (File outputFileName, File metadataFile, String totalSamplesString) {
        lastTotalSamplesString = totalSamplesString;
        // A single capture, or the first of a run, drops any old snapshot so a fresh configuration
        // is read below; later captures of a run keep it.
        if (!inMultiCapture || currentCaptures == 0) {
            lastConfig = null;
        }

        captureTask = new MatchstiqRxSamplesTask();

        long samples = 0;
        try {
            samples = Long.parseLong(totalSamplesString);

        } catch (Exception ex) {
            // Reported through the requester as an abnormal end, which reconnects the factory and
            // dismisses the dialog.
            requester.handleCaptureEnded(false, "Sample count is invalid");
            return;
        }

        if (!inMultiCapture || currentCaptures == 0) {
            try {
                // With no client connected this throws a NullPointerException, which is caught and
                // reported as a configuration error.
                lastConfig = client.getConfiguration();
                // The cap changes only the configuration object handed to the task.
                if (lastConfig.getSampleRate() > MAX_SAMPLE_RATE) {
                    lastConfig.setSampleRate(MAX_SAMPLE_RATE);
                }
            } catch (Exception ex) {
                System.err.println("Error getting current configuration!");
                requester.handleCaptureEnded(false, "Error reading configuration: " + ex);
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


        // Incremented before the flags are set, so currentCaptures is this capture's 1-based
        // number.
        if (inMultiCapture) {
            currentCaptures++;
        }

        // With 3 captures, capture 1 gets kill on and restart off, capture 2 gets both off, and
        // capture 3 gets kill off and restart on. A single capture gets both on.
        captureTask.setSrfsKillEnabled(!inMultiCapture || currentCaptures == 1);
        captureTask.setSrfsRestartEnabled(!inMultiCapture || currentCaptures == requestedCaptureTotal);

        captureTask.start();
    }
    
    /**
     * Receives the task's progress callbacks. Widget work is posted to mHandler because the
     * calling thread is not fixed.
     */
    protected class MyCaptureRequester implements CaptureRequester {

        public void handleCaptureStarting() {
            mHandler.post(new Runnable() {
                
                public void run() {
                    if (!inMultiCapture) {
                        setStatus("Initializing capture...");
                    } else {
                        setStatus(String.format("[Capture #%d] %s", currentCaptures, "Initializing capture..."));
                    }
                }
            });

            // Drops the factory connection before the capture and waits 2 s, blocking the calling
            // thread.
            if (connectionFactory != null) {
                connectionFactory.disconnectNow();
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {

                }
            }
        }

        public void handleCaptureEnded(final boolean normal, final String errorMessage) {
            // Chains another capture only in multi mode, when fewer than the requested number have
            // started, and when the last one ended normally; a failure ends the run early. With 3
            // requested, the end of capture 2 starts capture 3, and the end of capture 3 goes to
            // the else branch.
            if (inMultiCapture && requestedCaptureTotal != currentCaptures && normal) {
                // start another one...
                File root = Environment.getExternalStorageDirectory();
                String timeStr = FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis()));
                File recordingRoot = new File(root, "/era/recordings/");
                // Each chained capture gets a new timestamp and reuses lastTotalSamplesString; the
                // folder already exists from startCapture.
                final File recordingFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.bin"));
                final File metadataFile = new File(recordingRoot, String.format("%s_%s", timeStr, "capture.txt"));

                runCapture(recordingFile, metadataFile, lastTotalSamplesString);
            } else {
                // Waits 2 s, then reconnects; a successful reconnect fires
                // connectionStateProperty, and handleConnected restores lastConfig.
                if (connectionFactory != null) {
                    setStatus("Connecting back to SRFS...");
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {

                    }
                    try {
                        connectionFactory.connectNow();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                // The dialog is dismissed before setStatus posts its own runnable, so the final
                // message appears as a toast. The path shown comes from the last task.
                mHandler.post(new Runnable() {
                    
                    public void run() {
                        recordingStatusDialog.dismiss();
                        if (normal) {
                            setStatus("Capture Complete - output @ " + captureTask.getOutputFile().getAbsolutePath());
                        } else {
                            setStatus("Capture Failed!");
                        }
                        
                        if (!normal) {
                            Toast.makeText(getContext(), "Capture failed: " + errorMessage, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * In multi mode each message gets the capture number as a prefix, for example "[Capture
         * #2] " followed by the status.
         */
        public void handleMajorStatus(String status) {
            System.out.println("Major Status: " + status + " *********************************************");
            if (!inMultiCapture) {
                setStatus(status);
            } else {
                setStatus(String.format("[Capture #%d] %s", currentCaptures, status));
            }
            
        }

        /**
         * Command output is only written to standard output and never shown in the view.
         */
        public void handleCommandOutput(String line, boolean error) {
            System.out.println("Output: " + line);
        }

    }
    
}
