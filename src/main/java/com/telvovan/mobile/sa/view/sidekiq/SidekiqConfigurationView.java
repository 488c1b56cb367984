/*
 * An Android panel for viewing and editing a receiver setup: center frequency, sample rate and
 * bandwidth, each with a unit spinner, plus automatic gain control and an rx gain with step
 * buttons. Blocking client calls run as tasks on the pool, and widget updates are posted back to
 * the UI thread. refreshConfigNow fetches the configuration and fills the fields. applyConfig
 * fetches the current configuration, overlays the field values on the UI thread and writes the
 * result from the pool. The controller and pool must be set before refresh, apply or the step
 * buttons do anything.
 */
package com.telvovan.mobile.sa.view.sidekiq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;
import android.widget.Toast;

import com.telvovan.mobile.sa.R;
import com.telvovan.sa.controller.AsyncSidekiqController;
import com.telvovan.srfs.client.SimpleSidekiqClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxConfig;
import com.telvovan.tech.Frequency;

import java.util.concurrent.ExecutorService;

public class SidekiqConfigurationView extends FrameLayout {
	
	public static final String TAG = "SidekiqConfigurationView";
	
	/**
	 * Receives handleDismiss(false) after OK and handleDismiss(true) after Cancel.
	 */
	public interface SidekiqConfigActionHandler {
		void handleDismiss(boolean wasCanceled);
	}
	
	/**
	 * Each edit text is paired with a unit spinner; the spinner position is used as an index into
	 * Frequency.Unit.values() to scale or format the number.
	 */
	protected EditText centerFrequencyEditText = null;
	protected Spinner centerFrequencyUnitSpinner = null;
	
	protected EditText sampleRateEditText = null;
	protected Spinner sampleRateUnitSpinner = null;
	
	protected EditText bandwidthEditText = null;
	protected Spinner bandwidithUnitSpinner = null;
	
	protected Spinner preselectFilterSpinner = null;
	protected Spinner lowpassFilterSpinner = null;
	protected ArrayAdapter<Frequency> lowpassAdapter = null;
	
	protected Button refreshButton = null;
	protected Button okButton = null;
	protected Button cancelButton = null;
	
	protected ToggleButton lnaToggleButton = null;
	protected ToggleButton automaticGainControlToggleButton = null;
	
	protected EditText rxGainEditText = null;
	protected Button rxGainStepDownButton = null;
	protected Button rxGainStepUpButton = null;
	
	/**
	 * Its client is used for every get and set; while null, the step buttons, refreshConfigNow and
	 * the fetch inside applyConfig do nothing useful.
	 */
	protected AsyncSidekiqController sidekiqController = null;
	
	/**
	 * Runs all blocking client calls off the UI thread; while null, refreshConfig, applyConfig and
	 * the OK dismissal are skipped entirely.
	 */
	protected ExecutorService pool = null;
	
	protected SidekiqConfigActionHandler actionHandler = null;

	public SidekiqConfigurationView(Context context) {
		super(context);
		
		initView();
	}
	
	public SidekiqConfigurationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	
	public SidekiqConfigurationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}
	
	public void setActionHandler(SidekiqConfigActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}
	
	protected void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent and then added, so this view becomes the
		// container of the inflated tree.
		View v = inflater.inflate(R.layout.sidekiq_config_layout, null);
		addView(v);
		
		initCenterFrequencyView(v);
		initSampleRateView(v);
		initBandwidthView(v);
		
		automaticGainControlToggleButton = (ToggleButton) v.findViewById(R.id.automaticGainControlToggleButton);
		// The listener reads rxGainEditText and the step buttons, which are assigned below; this
		// works because clicks arrive only after initView has finished. Manual gain controls are
		// enabled only while AGC is off.
		automaticGainControlToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rxGainEditText.setEnabled(!automaticGainControlToggleButton.isChecked());
				rxGainStepDownButton.setEnabled(!automaticGainControlToggleButton.isChecked());
				rxGainStepUpButton.setEnabled(!automaticGainControlToggleButton.isChecked());
			}
			
		});
		
		rxGainEditText = (EditText) v.findViewById(R.id.rxGainEditText);
		
		rxGainStepDownButton = (Button) v.findViewById(R.id.rxGainStepDownButton);
		rxGainStepDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The step uses the field's text, so an empty or non-numeric entry is treated as 0
				// and stays at 0, the lower clamp.
				if( null != sidekiqController ) {
					int rxGain = getRxGainFromView();
					if( (rxGain-1) < 0 ) {
						rxGain = 0;
					} else {
						rxGain -= 1;
					}
					rxGainEditText.setText(Integer.toString(rxGain));
				}
			}
		});
		
		rxGainStepUpButton = (Button) v.findViewById(R.id.rxGainStepUpButton);
		rxGainStepUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( null != sidekiqController ) {
					int rxGain = getRxGainFromView();
					// Clamps at the client's maximum gain, for example a field already at the
					// maximum stays there instead of going one past it.
					if( (rxGain+1) > SidekiqRxCommandClient.SRFS_SOURCE_SIDEKIQ_RX_GAIN_MAX ) {
						rxGain = SidekiqRxCommandClient.SRFS_SOURCE_SIDEKIQ_RX_GAIN_MAX;
					} else {
						rxGain += 1;
					}
					rxGainEditText.setText(Integer.toString(rxGain));
				}
			}
			
		});
		
		refreshButton = (Button) v.findViewById(R.id.refreshConfigButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshConfig();
			}
		});
		
		okButton = (Button) v.findViewById(R.id.okConfigButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyConfig();
				// The dismiss task is queued separately and does not wait for applyConfig's own
				// tasks, so the handler can run before the new settings are written; post moves
				// the callback back onto the UI thread.
				if( null != pool ) {
					pool.submit(new Runnable() {
						@Override
						public void run() {
							post(new Runnable() {
								@Override
								public void run() {
									if( null != actionHandler ) {
										actionHandler.handleDismiss(false);
									}
								}
							});
						}
					});
				}
			}
		});
		
		cancelButton = (Button) v.findViewById(R.id.cancelConfigButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloading from the device discards the user's unsaved edits before reporting the
				// cancel.
				refreshConfig();
				if( null != actionHandler ) {
					actionHandler.handleDismiss(true);
				}
			}
		});
		
		// During construction the pool field is still null, so this call schedules nothing.
		refreshConfig();
	}
	
	protected void initCenterFrequencyView(View v) {
		
		centerFrequencyEditText = (EditText) v.findViewById(R.id.centerFrequencyEditText);
		centerFrequencyEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
		});
		
		centerFrequencyUnitSpinner = (Spinner) v.findViewById(R.id.centerFrequencyUnitSpinner);
		
		// The adapter lists every unit in values() order, which is what lets spinner positions and
		// ordinal() be used interchangeably elsewhere.
		ArrayAdapter<Frequency.Unit> frequencyUnitAdapter = new ArrayAdapter<Frequency.Unit>(getContext(), android.R.layout.simple_spinner_dropdown_item, Frequency.Unit.values());
		
		centerFrequencyUnitSpinner.setAdapter(frequencyUnitAdapter);
		centerFrequencyUnitSpinner.setSelection(Frequency.Unit.MHZ.ordinal());
		centerFrequencyUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				Object o = parentView.getItemAtPosition(position);
				if( null != o ) {
					if( o instanceof Frequency.Unit ) {
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {				
			}
			
		});
	}
	
	protected void initSampleRateView(View v) {
		sampleRateEditText = (EditText) v.findViewById(R.id.sampleRateEditText);
		sampleRateEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});
		
		sampleRateUnitSpinner = (Spinner) v.findViewById(R.id.sampleRateUnitSpinner);
		ArrayAdapter<Frequency.Unit> sampleRateUnitAdapter = new ArrayAdapter<Frequency.Unit>(getContext(), android.R.layout.simple_spinner_dropdown_item, Frequency.Unit.values());
		sampleRateUnitSpinner.setAdapter(sampleRateUnitAdapter);
		sampleRateUnitSpinner.setSelection(Frequency.Unit.MHZ.ordinal());
	}
	
	protected void initBandwidthView(View v) {
		bandwidthEditText = (EditText) v.findViewById(R.id.bandwidthEditText);
		bandwidthEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {	
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
		});		
		
		bandwidithUnitSpinner = (Spinner) v.findViewById(R.id.bandwidthUnitSpinner);
		ArrayAdapter<Frequency.Unit> bandwithUnitAdapter = new ArrayAdapter<Frequency.Unit>(getContext(), android.R.layout.simple_spinner_dropdown_item, Frequency.Unit.values());
		bandwidithUnitSpinner.setAdapter(bandwithUnitAdapter);
		bandwidithUnitSpinner.setSelection(Frequency.Unit.MHZ.ordinal());
	}
	
	public void setController(AsyncSidekiqController sidekiqController) {
		this.sidekiqController = sidekiqController;
	}
	
	public void setCommandPool(ExecutorService pool) {
		this.pool = pool;
	}
	
	protected void refreshConfig() {
		// Wraps refreshConfigNow so its blocking fetch runs on the pool rather than the UI thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				refreshConfigNow();
			}
		};
		
		if( null != pool ) {
			pool.submit(r);
		}
	}
	
	public Frequency getCenterFrequency() {
		long magnitude = SidekiqRxCommandClient.SIDEKIQ_CENTER_FREQUENCY_BOUNDS.getMin();
		try {
			// The text is parsed as a double, multiplied by the selected unit's magnitude and
			// truncated to long; if that magnitude were 1000, "2.5" would give 2500. On
			// unparseable text, such as an empty field, the bounds minimum is used and the spinner
			// is reset to MHZ while the text is left unchanged.
			magnitude = (long) (Double.parseDouble(centerFrequencyEditText.getText().toString()) * Frequency.Unit.values()[centerFrequencyUnitSpinner.getSelectedItemPosition()].getMagnitude());
		} catch(NumberFormatException e) {
			centerFrequencyUnitSpinner.setSelection(Frequency.Unit.MHZ.ordinal());
		}
		return new Frequency(magnitude);
	}
	
	public Frequency getSampleRate() {
		long magnitude = SidekiqRxCommandClient.SIDEKIQ_SAMPLE_RATE_BOUNDS.getMin();
		try {
			// Same parse, scale and fallback as the center frequency, using the sample-rate bounds
			// minimum.
			magnitude = (long) (Double.parseDouble(sampleRateEditText.getText().toString()) * Frequency.Unit.values()[sampleRateUnitSpinner.getSelectedItemPosition()].getMagnitude());
		} catch( NumberFormatException e ) {
			sampleRateUnitSpinner.setSelection(Frequency.Unit.MHZ.ordinal());
		}
		return new Frequency(magnitude);
	}
	
	public Frequency getBandwidth() {
		long magnitude = SidekiqRxCommandClient.SIDEKIQ_BANDWIDTH_BOUNDS.getMin();
		try {
			// Same parse, scale and fallback as the center frequency, using the bandwidth bounds
			// minimum.
			magnitude = (long)(Double.parseDouble(bandwidthEditText.getText().toString()) * Frequency.Unit.values()[bandwidithUnitSpinner.getSelectedItemPosition()].getMagnitude());
		} catch (NumberFormatException e) {
			bandwidithUnitSpinner.setSelection(Frequency.Unit.MHZ.ordinal());
		}
		return new Frequency(magnitude);
	}
	
	private int getRxGainFromView() {
		// Non-numeric text yields 0. No range check is done here, so a typed value above the
		// maximum passes through to the configuration unchanged.
		int rxGain = 0;
		try {
			rxGain = Integer.parseInt(rxGainEditText.getText().toString());
		} catch (NumberFormatException e) {
		}
		return rxGain;
	}
	
	/**
	 * Blocks on the client call in the calling thread, then posts the widget updates to the UI
	 * thread. If the fetch throws, the stack trace is printed and the fields keep their old
	 * contents.
	 */
	public void refreshConfigNow() {
		if( null != sidekiqController ) {
			SimpleSidekiqClient client = sidekiqController.getClient();
			try {
				final SidekiqRxConfig config = client.getConfiguration();
				post(new Runnable() {
					@Override
					public void run() {
						
						// Values are formatted in whatever units are currently selected, so the
						// user's unit choice survives a refresh.
						Frequency.Unit centerUnit = Frequency.Unit.values()[centerFrequencyUnitSpinner.getSelectedItemPosition()];
						Frequency.Unit rateUnit = Frequency.Unit.values()[sampleRateUnitSpinner.getSelectedItemPosition()];
						Frequency.Unit bandwidthUnit = Frequency.Unit.values()[bandwidithUnitSpinner.getSelectedItemPosition()];
						
						centerFrequencyEditText.setText(centerUnit.toFrequencyMagnitudeString(config.getCenterFrequency()));
						sampleRateEditText.setText(rateUnit.toFrequencyMagnitudeString(config.getSampleRate()));
						bandwidthEditText.setText(bandwidthUnit.toFrequencyMagnitudeString(config.getBandwidth()));
						automaticGainControlToggleButton.setChecked(config.isAutomaticGainControlEnabled());
						
						// The enabled state is derived from the fetched AGC flag, matching what
						// the toggle's click listener does.
						rxGainEditText.setEnabled(!config.isAutomaticGainControlEnabled());
						rxGainStepDownButton.setEnabled(!config.isAutomaticGainControlEnabled());
						rxGainStepUpButton.setEnabled(!config.isAutomaticGainControlEnabled());
						
						// A radix of 0 is outside the allowed range, so Integer.toString falls
						// back to base 10.
						rxGainEditText.setText(Integer.toString(config.getRxGain(), 0));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "sidekiqController is null, unable to refresh the config.");
		}
	}
	
	protected void applyConfig() {
		if( null != pool ) {
			// Three hops are needed. The pool fetches the current configuration. The UI thread
			// reads the widgets, which may only be touched there. The pool then writes the result.
			// Starting from the fetched configuration keeps any settings this view does not show.
			// If the fetch fails, nothing is written and no message is shown.
			pool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						final SidekiqRxConfig currentConfig = sidekiqController.getClient().getConfiguration();
						post(new Runnable() {
							@Override
							public void run() {
								final SidekiqRxConfig config = getConfgFromView(currentConfig);
								pool.submit(new Runnable() {
									@Override
									public void run() {
										try {
											sidekiqController.getClient().setConfiguration(config);
										} catch (Exception e) {
											e.printStackTrace();
											// This catch runs on a pool thread, so the toast is
											// posted to the main looper rather than shown
											// directly.
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(getContext(), "The configuration could not be applied.", Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Overwrites the five edited fields on the given configuration and returns that same object; a
	 * new configuration is created only when null is passed.
	 */
	protected SidekiqRxConfig getConfgFromView(SidekiqRxConfig config) {
		long center = getCenterFrequency().getValue();
		long rate = getSampleRate().getValue();
		long bandwidth = getBandwidth().getValue();
		boolean automaticGainControlEnabled = automaticGainControlToggleButton.isChecked();
		int rxGain = getRxGainFromView();
		
		if( null == config ) {
			config = new SidekiqRxConfig();
		}
		
		config.setCenterFrequency(center);
		config.setSampleRate(rate);
		config.setBandwidth(bandwidth);
		config.setAutomaticGainControlEnabled(automaticGainControlEnabled);
		config.setRxGain(rxGain);
		
		return config;
	}
}
