/*
 * Shows and edits a Matchstiq receiver configuration: center frequency and sample rate with unit
 * spinners, preselect and lowpass filter choices, a front LNA toggle, and four gain or attenuation
 * fields with clamped step buttons. Device calls go through the client of the
 * AsyncMatchstiqController and run on the injected ExecutorService, while widget reads and writes
 * happen on the UI thread. Refresh reads the device configuration into the widgets; OK reads it
 * again, overlays the widget values and writes it back; Cancel re-reads and dismisses.
 * setController and setCommandPool must be called before any of this has effect, since both start
 * out null.
 */
package com.telvovan.mobile.sa.view.matchstiq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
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
import com.telvovan.sa.controller.AsyncMatchstiqController;
import com.telvovan.srfs.client.SimpleMatchstiqClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;
import com.telvovan.tech.Frequency;

import java.util.concurrent.ExecutorService;

public class MatchstiqConfigurationView extends FrameLayout {
	
	/**
	 * Callback told when the form should close; cancelled is true from the Cancel button and false
	 * after OK has queued its apply.
	 */
	public static interface MatchstiqConfigActionHandler {
		public void handleDismiss( boolean cancelled );
	}

	protected EditText centerFrequencyEditText = null;
	protected Spinner centerFrequencyUnitSpinner = null;
	protected EditText sampleRateEditText = null;
	protected Spinner sampleRateUnitSpinner = null;
	protected Spinner preselectFilterSpinner = null;
	protected ArrayAdapter<MatchstiqRxCommandClient.PreselectFilter> preselectAdapter = null;
	protected Spinner lowpassFilterSpinner = null;
	protected ArrayAdapter<Frequency> lowpassAdapter = null;
	protected ToggleButton lnaToggleButton = null;
	protected Button refreshButton = null;
	protected Button okButton = null;
	protected Button cancelButton = null;
	
	protected EditText secondLnaEditText = null;
	protected EditText rxVga1GainEditText = null;
	protected EditText rxVga2GainEditText = null;
	protected EditText stepAttenuationEditText = null;
	
	protected Button secondLnaStepDownButton = null;
	protected Button secondLnaStepUpButton = null;	
	protected Button rxVga1GainStepDownButton = null;
	protected Button rxVga1GainStepUpButton = null;
	protected Button rxVga2GainStepDownButton = null;
	protected Button rxVga2GainStepUpButton = null;
	protected Button stepAttenuationStepDownButton = null;
	protected Button stepAttenuationStepUpButton = null;
	
	/**
	 * Supplies the client for every device call; while null, the step buttons ignore clicks and
	 * refreshConfigNow only prints a message.
	 */
	protected AsyncMatchstiqController matchstiqController = null;
	/**
	 * Executor that runs all device calls; while null, refreshConfig and applyConfig submit
	 * nothing and OK never dismisses.
	 */
	protected ExecutorService pool = null;
	
	protected MatchstiqConfigActionHandler actionHandler = null;

	public MatchstiqConfigurationView(Context context) {
		super(context);
		initView();
	}
	
	public MatchstiqConfigurationView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		initView();	
	}
	
	public MatchstiqConfigurationView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		initView();
	}
	
	public void setActionHandler( MatchstiqConfigActionHandler actionHandler ) {
		this.actionHandler = actionHandler;
	}

	protected void initView() {
		// Alias for the outer view, because inside the anonymous listeners below this refers to
		// the listener, and they need the view to post to the UI thread.
		final MatchstiqConfigurationView view = this;
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate( R.layout.matchstiq_config_layout, null );
		view.addView( v );
		
		//Setup stuff
		initCenterFrequencyView( v );
		initSampleRateView( v );
		// The adapter lists the enum in values() order, and refreshConfigNow maps the device value
		// back to a position through getPosition.
		preselectFilterSpinner = (Spinner) v.findViewById( R.id.preselectFilterSpinner );
		preselectAdapter = new ArrayAdapter<MatchstiqRxCommandClient.PreselectFilter>(
				getContext(), 
				android.R.layout.simple_spinner_dropdown_item, 
				MatchstiqRxCommandClient.PreselectFilter.values() );
		preselectFilterSpinner.setAdapter( preselectAdapter );
		
		lowpassFilterSpinner = (Spinner) v.findViewById( R.id.lowpassFilterSpinner );
		// Lowpass choices in MHz, turned into whole-hertz Frequency items below; refresh selects
		// an item by exact equality with the device value, so a device filter missing from this
		// list leaves the spinner where it was.
		final double[] LOWPASS_FILTERS_MHZ = {
				14.0, 10.0, 7.0, 6.0, 5.0, 4.375, 3.5, 3.0, 2.75, 2.5, 1.92, 1.5, 1.375, 1.25, .875, .75
		};
		final Frequency[] freqs = new Frequency[LOWPASS_FILTERS_MHZ.length];
		for( int i = 0; i < LOWPASS_FILTERS_MHZ.length; ++i ) {
			// Scales MHz to hertz and drops any fraction of a hertz through the long cast, so
			// 4.375 becomes 4375000.
			freqs[i] = new Frequency( (long)(LOWPASS_FILTERS_MHZ[i]*1000000.0) );
		}
		lowpassAdapter = new ArrayAdapter<Frequency>(
				getContext(), 
				android.R.layout.simple_spinner_dropdown_item, 
				freqs );
		lowpassFilterSpinner.setAdapter( lowpassAdapter );
		
		lnaToggleButton = (ToggleButton) v.findViewById( R.id.frontLnaEnableToggleButton );
		
		secondLnaEditText = (EditText) v.findViewById( R.id.secondLnaEditText );
		rxVga1GainEditText = (EditText) v.findViewById( R.id.rxVga1GainEditText );
		rxVga2GainEditText = (EditText) v.findViewById( R.id.rxVga2GainEditText );
		stepAttenuationEditText = (EditText) v.findViewById( R.id.stepAttenuationEditText );
		
		secondLnaStepDownButton = (Button) v.findViewById( R.id.secondLnaStepDownButton );
		// Each step button works the same way: read the field (an unparsable field reads as the
		// range minimum), move by a fixed step, clamp to a range, and write the text back without
		// touching the device. Second LNA moves by 6 within -6 to 6, so 0 steps down to -6 and -6
		// stays at -6.
		secondLnaStepDownButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (matchstiqController != null) {
					int secondLnaGain = getSecondLnaGainFromView();
					if (secondLnaGain - 6 < -6) {
						secondLnaGain = -6;
					} else {
						secondLnaGain -= 6;
					}
					secondLnaEditText.setText(Integer.toString(secondLnaGain));
				}
			}
		});
		secondLnaStepUpButton = (Button) v.findViewById( R.id.secondLnaStepUpButton );
		secondLnaStepUpButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (matchstiqController != null) {
					int secondLnaGain = getSecondLnaGainFromView();
					// An off-step value snaps to the bound: 3 + 6 = 9 exceeds 6, so the result is
					// 6.
					if (secondLnaGain + 6 > 6) {
						secondLnaGain = 6;
					} else {
						secondLnaGain += 6;
					}
					secondLnaEditText.setText(Integer.toString(secondLnaGain));
				}
			}
		});
		rxVga1GainStepDownButton = (Button) v.findViewById( R.id.rxVga1GainStepDownButton );
		rxVga1GainStepDownButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (matchstiqController != null) {
					int rxVga1 = getRxVga1GainFromView();
					
					// VGA1 moves by 1 within 2 to 120; an empty field reads as 2 and stepping down
					// keeps it at 2.
					if (rxVga1 - 1 < 2) {
						rxVga1 = 2;
					} else {
						rxVga1 = rxVga1 - 1;
					}
					
					rxVga1GainEditText.setText(Integer.toString(rxVga1));
				}
			}
		});
		rxVga1GainStepUpButton = (Button) v.findViewById( R.id.rxVga1GainStepUpButton );
		rxVga1GainStepUpButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (matchstiqController != null) {
					int rxVga1 = getRxVga1GainFromView();
					
					if (rxVga1 + 1 > 120) {
						rxVga1 = 120;
					} else {
						rxVga1 = rxVga1 + 1;
					}
					
					rxVga1GainEditText.setText(Integer.toString(rxVga1));
				}
			}
		});
		
		rxVga2GainStepDownButton = (Button) v.findViewById( R.id.rxVga2GainStepDownButton );
		rxVga2GainStepDownButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (matchstiqController != null) {
					int rxVga2 = getRxVga2GainFromView();
					// VGA2 moves by 3 within 0 to 30; 1 steps down to 0, not -2.
					if (rxVga2 - 3 < 0) {
						rxVga2 = 0;
					} else {
						rxVga2 -= 3;
					}
					rxVga2GainEditText.setText(Integer.toString(rxVga2));
				}
			}
		});
		rxVga2GainStepUpButton = (Button) v.findViewById( R.id.rxVga2GainStepUpButton );
		rxVga2GainStepUpButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (matchstiqController != null) {
					int rxVga2 = getRxVga2GainFromView();
					// 28 + 3 = 31 exceeds 30, so the result is clamped to 30.
					if (rxVga2 + 3 > 30) {
						rxVga2 = 30;
					} else {
						rxVga2 += 3;
					}
					rxVga2GainEditText.setText(Integer.toString(rxVga2));
				}
			}
		});
		
		stepAttenuationStepDownButton = (Button) v.findViewById( R.id.stepAttenuationStepDownButton );
		stepAttenuationStepDownButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (matchstiqController != null) {
					double stepAttenuation = getStepAttenuationFromView();
					// Attenuation moves by halves within 0 to 31.5; Double.toString writes values
					// such as 3.0, which the getter parses back.
					if (stepAttenuation - .5 < 0) {
						stepAttenuation = 0;
					} else {
						stepAttenuation -= .5;
					}
					stepAttenuationEditText.setText(Double.toString(stepAttenuation));
				}
			}
		});
		stepAttenuationStepUpButton = (Button) v.findViewById( R.id.stepAttenuationStepUpButton );
		stepAttenuationStepUpButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (matchstiqController != null) {
					double stepAttenuation = getStepAttenuationFromView();
					if (stepAttenuation + .5 > 31.5) {
						stepAttenuation = 31.5;
					} else {
						stepAttenuation += .5;
					}
					stepAttenuationEditText.setText(Double.toString(stepAttenuation));

					System.out.println("Stepper Up - Step Attenuation: " + stepAttenuation);
				}
			}
		});
		
		refreshButton = (Button) v.findViewById( R.id.refreshConfigButton );
		refreshButton.setOnClickListener( new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {
				refreshConfig();
			}
		});
		
		okButton = (Button) v.findViewById( R.id.okConfigButton );
		okButton.setOnClickListener( new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {
				applyConfig();
				// The dismiss is queued on the pool after applyConfig's first task, so on a
				// single-threaded pool it follows the configuration read, but not necessarily the
				// write, which is queued later from the UI thread.
				if( pool != null ) {
					pool.submit( new Runnable() {
						@Override
						public void run() {
							view.post( new Runnable() {
								
								@Override
								public void run() {
									if( actionHandler != null ) {
										actionHandler.handleDismiss( false );
									}
								}
							});
						}
					});
				}
			}
		});
		
		cancelButton = (Button) v.findViewById( R.id.cancelConfigButton );
		cancelButton.setOnClickListener( new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Queues a re-read so the fields show the device values again, then dismisses at
				// once without waiting for that read.
				refreshConfig();
				if( actionHandler != null ) {
					actionHandler.handleDismiss( true );
				}
			}
		});
		
		// During construction pool is still null, so this submits nothing; the form fills only
		// after setCommandPool and setController, through the refresh button or refreshConfigNow.
		refreshConfig();
	}
	
	protected void initCenterFrequencyView( View v ) {
		centerFrequencyEditText = (EditText) v.findViewById( R.id.centerFrequencyEditText );
		centerFrequencyEditText.addTextChangedListener( new TextWatcher() {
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
		
		centerFrequencyUnitSpinner = (Spinner) v.findViewById( R.id.centerFrequencyUnitSpinner );
		ArrayAdapter<Frequency.Unit> frequencyUnitAdapter = new ArrayAdapter<Frequency.Unit>( 
				getContext(),
				android.R.layout.simple_spinner_dropdown_item, 
				Frequency.Unit.values() );
		centerFrequencyUnitSpinner.setAdapter( frequencyUnitAdapter );
		// Selecting by ordinal relies on the adapter listing Frequency.Unit.values() in
		// declaration order, which also lets the readers index values() with the selected
		// position.
		centerFrequencyUnitSpinner.setSelection( Frequency.Unit.MHZ.ordinal() );
		centerFrequencyUnitSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	Object o = parentView.getItemAtPosition( position );
		    	if( o != null ) {
		    		if( o instanceof Frequency.Unit ) {
			    		
		    		}
		    	}
		   }

		   @Override
		   public void onNothingSelected(AdapterView<?> parentView) {
		   }
		});
	}
	
	protected void initSampleRateView( View v ) {
		sampleRateEditText = (EditText) v.findViewById( R.id.sampleRateEditText );
		sampleRateEditText.addTextChangedListener( new TextWatcher() {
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
		
		sampleRateUnitSpinner = (Spinner) v.findViewById( R.id.sampleRateUnitSpinner );
		ArrayAdapter<Frequency.Unit> sampleRateUnitAdapter = new ArrayAdapter<Frequency.Unit>( 
				getContext(),
				android.R.layout.simple_spinner_dropdown_item, 
				Frequency.Unit.values() );
		sampleRateUnitSpinner.setAdapter( sampleRateUnitAdapter );
		sampleRateUnitSpinner.setSelection( Frequency.Unit.MHZ.ordinal() );
	}
	
	public void setController( AsyncMatchstiqController matchstiqController ) {
		this.matchstiqController = matchstiqController;
	}
	
	public void setCommandPool( ExecutorService pool ) {
		this.pool = pool;
	}
	
	protected void refreshConfig() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				refreshConfigNow();
			}
		};
		if( pool != null ) {
			pool.submit( r );
		}
	}
	
	public Frequency getCenterFrequency() {
		// Starts at the lower bound and keeps it when the text doesn't parse as a double, for
		// example when empty or "915MHz"; then the unit spinner is reset to MHz but the text is
		// left as is. A parsed value is scaled by the selected unit's magnitude and truncated
		// toward zero by the long cast.
		long center = MatchstiqRxCommandClient.MATCHSTIQ_CENTER_FREQUENCY_BOUNDS.getMin();
		try {
			center = (long) (Double.parseDouble( centerFrequencyEditText.getText().toString() ) * 
					Frequency.Unit.values()[centerFrequencyUnitSpinner.getSelectedItemPosition()].getMagnitude());
		} catch( NumberFormatException nfe ) {
			centerFrequencyUnitSpinner.setSelection( Frequency.Unit.MHZ.ordinal() );
		}
		return new Frequency( center );
	}
	
	public Frequency getSampleRate() {
		// Same parsing and fallback as getCenterFrequency, with the sample-rate bounds and
		// spinner.
		long rate = MatchstiqRxCommandClient.MATCHSTIQ_SAMPLE_RATE_BOUNDS.getMin();
		try {
			rate = (long) (Double.parseDouble( sampleRateEditText.getText().toString() ) * 
					Frequency.Unit.values()[sampleRateUnitSpinner.getSelectedItemPosition()].getMagnitude());
		} catch( NumberFormatException nfe ) {
			sampleRateUnitSpinner.setSelection( Frequency.Unit.MHZ.ordinal() );
		}
		return new Frequency( rate );
	}
	
	private int getSecondLnaGainFromView() {
		// Each default equals the lower clamp of the matching step button, so an empty or
		// non-numeric field reads as the minimum; a value typed outside the button range is
		// returned unchanged.
		int secondLnaGain = -6;
		try {
			secondLnaGain = Integer.parseInt(secondLnaEditText.getText().toString());
		} catch (NumberFormatException nfe) {
			
		}
		return secondLnaGain;
	}
	
	private int getRxVga1GainFromView() {
		int rxVga1 = 2;
		try {
			rxVga1 = Integer.parseInt(rxVga1GainEditText.getText().toString());
		} catch (NumberFormatException nfe) {
			
		}
		return rxVga1;
	}
	
	private int getRxVga2GainFromView() {
		int rxVga2 = 0;
		try {
			rxVga2 = Integer.parseInt(rxVga2GainEditText.getText().toString());
		} catch (NumberFormatException nfe) {
			
		}
		return rxVga2;
	}

	private double getStepAttenuationFromView() {
		// The float literal widens to 0.0; Double.parseDouble accepts both "3" and "3.5".
		double stepAttenuation = 0.0f;
		try {
			stepAttenuation = Double.parseDouble(stepAttenuationEditText.getText().toString());
		} catch (NumberFormatException nfe) {
			
		}
		return stepAttenuation;
	}
	//Doing the actual refresh (on a separate thread)
	public void refreshConfigNow() {
		final MatchstiqConfigurationView view = this;
		
		// Blocks the calling thread on getConfiguration, which is why refreshConfig runs it on the
		// pool; only the widget updates are posted to the UI thread.
		if( matchstiqController != null ) {
			final SimpleMatchstiqClient client = matchstiqController.getClient();
			try { 
				final MatchstiqRxConfig config = client.getConfiguration();
				view.post( new Runnable() {
					@Override
					public void run() {
						// Values are shown in the unit each spinner holds at that moment, matching
						// how getCenterFrequency and getSampleRate will scale the text back.
						Frequency.Unit centerUnit = Frequency.Unit.values()[centerFrequencyUnitSpinner.getSelectedItemPosition()];
						Frequency.Unit rateUnit = Frequency.Unit.values()[sampleRateUnitSpinner.getSelectedItemPosition()];
						centerFrequencyEditText.setText( centerUnit.toFrequencyMagnitudeString( config.getCenterFrequency() ) );
						sampleRateEditText.setText( rateUnit.toFrequencyMagnitudeString( config.getSampleRate() ) );
						preselectFilterSpinner.setSelection( preselectAdapter.getPosition( config.getPreselectFilter() ) );
						Frequency filter = new Frequency( config.getRxLowpassFilter() );
						int n = lowpassFilterSpinner.getCount();
						// Takes the first table entry whose hertz value equals the device filter
						// exactly; with no match the selection is left unchanged.
						for( int i = 0; i < n; ++i ) {
							if( lowpassAdapter.getItem( i ) instanceof Frequency && 
								lowpassAdapter.getItem( i ).getValue() == filter.getValue() ) {
								lowpassFilterSpinner.setSelection( i );
								break;
							}
						}
						lnaToggleButton.setChecked( config.isFrontLnaEnabled() );
						
						//set the text fields
						secondLnaEditText.setText(Integer.toString(config.getSecondLnaGain(), 10));
						rxVga1GainEditText.setText(Integer.toString(config.getRxvga1Gain(), 10));
						rxVga2GainEditText.setText(Integer.toString(config.getRxvga2Gain(), 10));
						stepAttenuationEditText.setText(Double.toString(config.getStepAttenuation()));
					}
				});
			} catch( Exception e ) {
				e.printStackTrace();
			}
		} else {
			System.out.println( "controller is null!" );
		}
	}
	
	//OK button
	protected void applyConfig() {
	
		// Three hops: the pool reads the device's current configuration, the UI thread overlays
		// the widget values onto it, and the pool writes the result. Widgets are read only on the
		// UI thread and device calls run only on the pool. A failed read is only printed and
		// nothing is written; a failed write also shows a toast.
		if( pool != null ) {
			pool.submit( new Runnable() {
				@Override
				public void run() {
					try {
						final MatchstiqRxConfig currentConfig = matchstiqController.getClient().getConfiguration();
						post( new Runnable() {
							@Override
							public void run() {
								final MatchstiqRxConfig config = getConfgFromView( currentConfig );
								pool.submit( new Runnable() {
									@Override
									public void run() {
										try {
											matchstiqController.getClient().setConfiguration( config );
										} catch( Exception e ) {
											e.printStackTrace();
											// The write failed on a pool thread, so the toast is
											// posted to the main looper.
											new Handler( Looper.getMainLooper() ).post( new Runnable() {
												@Override
												public void run() {
													Toast.makeText( getContext(), "The configuration could not be applied.", Toast.LENGTH_LONG ).show();
												}
											});
										}
									}
								});
							}
						});
					} catch( Exception e ) { 
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Overwrites nine fields of the given config in place and returns it, so any other field keeps
	 * the device value read just before; null yields a fresh config holding only these fields.
	 * Must run on the UI thread, since it reads widgets.
	 */
	protected MatchstiqRxConfig getConfgFromView( MatchstiqRxConfig config ) {
		long center = getCenterFrequency().getValue();
		long rate = getSampleRate().getValue();
		MatchstiqRxCommandClient.PreselectFilter preselect = (MatchstiqRxCommandClient.PreselectFilter)preselectFilterSpinner.getSelectedItem();
		// Items come from the lowpass table as whole hertz, all at most 14000000, so the int cast
		// keeps them intact.
		int lowpass = (int) ((Frequency)lowpassFilterSpinner.getSelectedItem()).getValue();
		boolean frontLnaEnabled = lnaToggleButton.isChecked();
		
		int secondLnaGain = getSecondLnaGainFromView();
		int rxVga1 = getRxVga1GainFromView();
		int rxVga2 = getRxVga2GainFromView();
		double stepAtten = getStepAttenuationFromView();
		
		if( config == null ) {
			config = new MatchstiqRxConfig();
		}
		config.setCenterFrequency( center );
		config.setSampleRate( rate );
		config.setPreselectFilter( preselect );
		config.setRxLowpassFilter( lowpass );
		config.setFrontLnaEnabled( frontLnaEnabled );
		config.setSecondLnaGain(secondLnaGain);
		config.setRxvga1Gain(rxVga1);
		config.setRxvga2Gain(rxVga2);
		config.setStepAttenuation(stepAtten);
		
		return config;
	}
}
