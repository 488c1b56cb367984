/*
 * A view that tracks the received power of one selected cellular channel. The user picks a
 * technology and a band in two spinners and types a channel number in a text field. Each change
 * resolves a Channel from the selected band. When that channel differs from the current one, the
 * data controller is retuned on a single background thread and the FFT display is updated. Callers
 * feed FFT results to updatePower, which computes the channel power and pushes it to the history
 * view, the map and the meter. setChannel drives the same widgets from code, and initView chooses
 * between the layout's map and a PowerTrackingWWMap.
 */
package com.telvovan.sa.measure;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvovan.io.CommandFailedException;
import com.telvovan.mobile.sa.DataControllerProvider;
import com.telvovan.mobile.sa.R;
import com.telvovan.mobile.sa.SAPreferenceActivity;
import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.sa.map.PowerTrackingGoogleMap;
import com.telvovan.mobile.sa.map.PowerTrackingMap;
import com.telvovan.mobile.sa.map.worldwind.PowerTrackingWWMap;
import com.telvovan.mobile.tech.Channel;
import com.telvovan.mobile.tech.ChannelPowerManager;
import com.telvovan.mobile.tech.ChannelSet;
import com.telvovan.mobile.tech.GSMChannel;
import com.telvovan.mobile.tech.Technology;
import com.telvovan.sa.controller.AsyncMatchstiqController;
import com.telvovan.sa.controller.AsyncSrfsController;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChannelPowerTrackerView extends FrameLayout {
	public static final boolean WORLDWIND_ENABLED = true;

	/**
	 * Supplies the technology list that the technology spinner and setChannel search. It is
	 * created in initView.
	 */
	protected ChannelPowerManager powerManager = null;

	/**
	 * The channel currently measured. It is null when the channel field does not parse, and
	 * updatePower then reports no power.
	 */
	protected Channel channel = null;

	protected PowerHistoryView powerHistoryView = null;

	protected TextView currentPowerTextView = null;

	protected PowerMeterView powerMeterView = null;

	/**
	 * Map that receives power updates. It points to either the layout's PowerTrackingGoogleMap or
	 * the PowerTrackingWWMap built in initWorldWindow.
	 */
	protected PowerTrackingMap powerMap = null;
	
	protected PowerTrackingWWMap powerWWMap = null;
	protected PowerTrackingGoogleMap powerGoogleMap = null;

	protected Spinner techSpinner = null;

	protected Spinner bandSpinner = null;

	protected EditText channelEditText = null;

	protected DataControllerProvider controllerProvider = null;
	
	protected BasicFFTView fftView = null;

	/**
	 * A single worker, so controller retunes run off the UI thread one at a time and in the order
	 * they were requested. It is shut down on detach and recreated on reattach.
	 */
	protected ExecutorService pool = Executors.newSingleThreadExecutor();

	/**
	 * Band list adapter for one technology. It remembers its technology so callers can tell
	 * whether the band spinner already shows that technology's bands and avoid replacing the
	 * adapter.
	 */
	protected class TechnologyBandModel extends ArrayAdapter<ChannelSet<Channel>> {
		protected Technology<Channel> tech = null;

		public TechnologyBandModel(Technology<Channel> tech) {
			super(ChannelPowerTrackerView.this.getContext(), android.R.layout.simple_spinner_item, tech.getBands());
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			this.tech = tech;
		}

		public Technology<Channel> getTechnology() {
			return tech;
		}
	}

	public ChannelPowerTrackerView(Context context) {
		super(context);

		initView();
	}

	public ChannelPowerTrackerView(Context context, AttributeSet aSet) {
		super(context, aSet);

		initView();
	}

	public ChannelPowerTrackerView(Context context, AttributeSet aSet, int defStyle) {
		super(context, aSet, defStyle);

		initView();
	}

	/**
	 * Until this is set, updateControllerForChannel does nothing, so channel changes cannot retune
	 * hardware.
	 */
	public void setControllerProvider(DataControllerProvider controllerProvider) {
		this.controllerProvider = controllerProvider;
	}
	
	public void setFFTView(BasicFFTView fftView) {
		this.fftView = fftView;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A shut-down executor cannot be restarted, so a fresh one is needed when the view is
		// attached again after a detach.
		if (pool.isShutdown()) {
			pool = Executors.newSingleThreadExecutor();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		pool.shutdown();
		super.onDetachedFromWindow();
	}

	public Channel getChannel() {
		return this.channel;
	}

	/**
	 * Finds the technology with the channel's type, then the first band whose entry for that
	 * channel number matches both center frequency and bandwidth, and moves the spinners and text
	 * field to it. If no match is found, the widgets are left alone, but the channel is still
	 * stored and the controller is still retuned.
	 */
	public void setChannel(Channel channel) {
		System.out.println("ChannelPowerTrackerView.setChannel(" + channel + ")");
		this.channel = channel;
		if (this.channel != null) {
			Technology<Channel>[] techs = powerManager.getTechnologyList();
			Technology<Channel> foundTech = null;
			ChannelSet<Channel> foundBand = null;
			Channel foundChannel = null;
			for (Technology<Channel> t : techs) {
				if (t.getType() == channel.getTechnologyType()) {
					foundTech = t;
					break;
				}
			}
			if (foundTech != null) {
				ChannelSet<Channel>[] bands = foundTech.getBands();
				for (ChannelSet<Channel> b : bands) {
					Channel temp = b.getChannel(channel.getChannel());
					if (temp != null && temp.getCenterFrequency() == channel.getCenterFrequency() && temp.getBandwidth() == channel.getBandwidth()) {
						foundBand = b;
						foundChannel = temp;
						break;
					}
				}
			}

			if (foundChannel != null) {
				// Identity comparisons on the technology and the band avoid re-selecting items
				// that are already shown.
				if (this.techSpinner.getSelectedItem() != foundTech) {
					int techPos = ((ArrayAdapter) this.techSpinner.getAdapter()).getPosition(foundTech);
					this.techSpinner.setSelection(techPos);
				}

				// The band adapter must belong to the found technology before getPosition can
				// locate the found band in it.
				if (!(this.bandSpinner.getAdapter() instanceof TechnologyBandModel) || ((TechnologyBandModel) this.bandSpinner.getAdapter()).getTechnology() != foundTech) {
					this.bandSpinner.setAdapter(new TechnologyBandModel(foundTech));
				}

				if (this.bandSpinner.getSelectedItem() != foundBand) {
					int bandPos = ((TechnologyBandModel) this.bandSpinner.getAdapter()).getPosition(foundBand);
					this.bandSpinner.setSelection(bandPos);
				}

				// Setting the text fires the TextWatcher, which resolves the channel again from
				// the selected band and this number.
				this.channelEditText.setText(Integer.toString(channel.getChannel()));
			}
			
			this.updateControllerForChannel(channel);
		}
	}
	
	/**
	 * Creates the alternative map and puts it where the layout's map was, using the same layout
	 * parameters. Its user store folder on external storage is set before the map is constructed.
	 */
	protected void initWorldWindow(ViewGroup mapHolder, ViewGroup.LayoutParams mapLayoutParams) {
		// Configure WorldWind properties
		System.setProperty("gov.nasa.worldwind.platform.user.store", (new File(Environment.getExternalStorageDirectory(), "wwd")).getAbsolutePath());

		PowerTrackingWWMap wwd = new PowerTrackingWWMap(getContext());
		
		mapHolder.addView(wwd, mapLayoutParams);
	
		powerWWMap = wwd;
		powerMap = powerWWMap;
	
	}

	/**
	 * Inflates the layout, binds the widgets, chooses the map, fills the technology spinner and
	 * wires the listeners. setChannel runs last, after the listeners are attached, so its widget
	 * changes flow through them.
	 */
	protected void initView() {
		System.out.println("ChannelPowerTrackingView.initView()");
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.channel_power_tracker_layout, null);
		this.addView(v);

		currentPowerTextView = (TextView) this.findViewById(R.id.powerReadingTextView);
		powerMeterView = (PowerMeterView) this.findViewById(R.id.powerMeterView);
		techSpinner = (Spinner) this.findViewById(R.id.channelMeasurementTechSpinner);
		bandSpinner = (Spinner) this.findViewById(R.id.channelMeasurementBandSpinner);
		channelEditText = (EditText) this.findViewById(R.id.channelMeasurementChannelEditText);
		powerHistoryView = (PowerHistoryView) this.findViewById(R.id.powerHistoryView);

		LinearLayout mapHolder = (LinearLayout) this.findViewById(R.id.powerTrackingMapHolder);

		powerGoogleMap = (PowerTrackingGoogleMap) this.findViewById(R.id.powerTrackingMap);
		powerMap = powerGoogleMap;

		ViewGroup.LayoutParams mapLayoutParams = powerGoogleMap.getLayoutParams();
		// The alternative map is used only when this preference is on and the API level is at
		// least 9.
		boolean worldWindEnabledPref = SAPreferenceActivity.getBoolean(getContext(), R.string.preferences_worldwind_enabled, false);

		if (Build.VERSION.SDK_INT >= 9 && worldWindEnabledPref) {
			try {
				mapHolder.removeView(powerGoogleMap);
				initWorldWindow(mapHolder,mapLayoutParams);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					mapHolder.removeAllViews();
				} catch (Exception ex) {	
				}
				powerMap = powerGoogleMap;
				mapHolder.addView(powerGoogleMap);
			}
		}

		// Both the technology spinner adapter and setChannel read this manager's technology list.
		powerManager = new ChannelPowerManager();

		ArrayAdapter<Technology<Channel>> techAdapter = new ArrayAdapter<Technology<Channel>>(getContext(), android.R.layout.simple_spinner_item,
				powerManager.getTechnologyList()) {
		};
		techAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		techSpinner.setAdapter(techAdapter);

		techSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				Object o = parentView.getItemAtPosition(position);
				if (o != null && o instanceof Technology) {
					Technology<Channel> selectedTech = (Technology<Channel>) o;

					// Returning early when the band spinner already shows this technology's bands
					// keeps the current band selection, such as the one setChannel just made. It
					// also skips updateChannelSpinnerModel.
					if (bandSpinner.getAdapter() instanceof TechnologyBandModel && ((TechnologyBandModel) bandSpinner.getAdapter()).getTechnology() == selectedTech) {
						return;
					} else {
						bandSpinner.setAdapter(new TechnologyBandModel(selectedTech));

						bandSpinner.setEnabled(true);

						updateCurrentChannelMeasurement();
					}
				} else {
					// An item that is not a technology disables band choice.
					bandSpinner.setEnabled(false);
				}

				updateChannelSpinnerModel();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				bandSpinner.setEnabled(false);

				updateChannelSpinnerModel();
			}

		});

		bandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				updateChannelSpinnerModel();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				updateChannelSpinnerModel();
			}

		});

		channelEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Every edit, including partial text, resolves the channel again. Text that does not
			// parse as an integer clears the channel.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				System.out.println("ChannelPowerTrackerView.onTextChanged(" + s + ") [" + start + ", " + before + ", " + count + "]");
				updateCurrentChannelMeasurement();
			}

		});

		// Default start-up channel: GSM channel 182 with a center of 869000000 + 55 * 200000 =
		// 880000000 Hz.
		int ch = 182;
		long center = 869000000 + ((55) * 200000);

		this.setChannel(new GSMChannel(ch, center));
	}

	@SuppressWarnings("unchecked")
	protected void updateCurrentChannelMeasurement() {
		System.out.println("ChannelPowerTrackerView.updateCurrentChannelMeasurement()");
		int num = -1;
		if (bandSpinner != null) {
			try {
				num = Integer.parseInt(this.channelEditText.getText().toString());
			} catch (Exception ee) {
			}

			if (num != -1) {
				ChannelSet<Channel> cs = (ChannelSet<Channel>) bandSpinner.getSelectedItem();
				Channel c = cs.getChannel(num);

				boolean channelChanged = (c != channel);
				if (channelChanged) {
					System.out.println("ChannelPowerTrackerView.updateCurrentChannelMeasurement() - CHANNEL DIFFERENT (" + c + ") <> (" + channel + ")");
					channel = c;
					try {
						// Closing the log is best effort; any failure is ignored.
						this.powerMap.closeKmlLog();
					} catch(Exception e) {
						
					}
				}

				if (channelChanged && c != null) {
					updateControllerForChannel(channel);
				}
			}
		}

		if (num == -1) {
			channel = null;
		}
	}

	/**
	 * Resolves the channel again whenever a band is selected. With no band selected, the band
	 * spinner is disabled.
	 */
	protected void updateChannelSpinnerModel() {
		if (bandSpinner.getSelectedItem() != null) {
			@SuppressWarnings("unchecked")
			ChannelSet<Channel> selectedItem = (ChannelSet<Channel>) bandSpinner.getSelectedItem();

			updateCurrentChannelMeasurement();

			bandSpinner.setEnabled(true);
		} else {
			bandSpinner.setEnabled(false);
		}
	}

	/**
	 * Queues a retune to the channel's center frequency with a sample rate derived from its
	 * bandwidth. The rate is twice the bandwidth, else 1.5 times, else equal to it, whichever
	 * first fits within 40 MHz, and is then raised to at least 2 MHz. For example, 200 kHz gives
	 * 400 kHz, which is raised to 2 MHz; 30 MHz gives 60, then 45, then 30 MHz.
	 */
	protected void updateControllerForChannel(final Channel c) {
		if (channel != null && controllerProvider != null && controllerProvider.getController() != null) {
			pool.submit(new Runnable() {

				@Override
				public void run() {
					// Checked again on the worker because the provider or controller may change
					// between queueing and running. No retune happens while the controller's sweep
					// is running.
					if (controllerProvider != null && controllerProvider.getController() != null
							&& (!controllerProvider.getController().isSweepSupported() || controllerProvider.getController().getSweepController() == null || !controllerProvider.getController().getSweepController().isRunning())) {
						long center = c.getCenterFrequency();
						long rate = c.getBandwidth() * 2;
						if (rate > 40000000) {
							rate = (int) (c.getBandwidth() * 1.5);
						}
						if (rate > 40000000) {
							rate = c.getBandwidth() * 1;
						}
						// minimum of 2 MHz
						if (rate < 2000000) {
							rate = 2000000;
						}

						// For this controller the rate is also clamped to the client's sample-rate
						// bounds. The low-pass filter is set to half the bandwidth, kept within
						// the client's LPF limits. A failing command is logged and tuning
						// continues.
						if (controllerProvider instanceof AsyncMatchstiqController) {
							AsyncMatchstiqController amc = (AsyncMatchstiqController) controllerProvider;

							if (rate < amc.getClient().getSampleRateBounds().getMin()) {
								rate = amc.getClient().getSampleRateBounds().getMin();
							}
							if (rate > amc.getClient().getSampleRateBounds().getMax()) {
								rate = amc.getClient().getSampleRateBounds().getMax();
							}

							try {
								amc.getClient().setPreselectFilter(MatchstiqRxCommandClient.PreselectFilter.PRESELECT_AUTO);

								long preselect = c.getBandwidth() / 2;

								if (preselect > MatchstiqRxCommandClient.SRFS_SOURCE_MATCHSTIQ_RX_LPF_MAX) {
									preselect = MatchstiqRxCommandClient.SRFS_SOURCE_MATCHSTIQ_RX_LPF_MAX;
								}
								if (preselect < MatchstiqRxCommandClient.SRFS_SOURCE_MATCHSTIQ_RX_LPF_MIN) {
									preselect = MatchstiqRxCommandClient.SRFS_SOURCE_MATCHSTIQ_RX_LPF_MIN;
								}

								amc.getClient().setLowPassFilterBandwidth((int) preselect);
							} catch (CommandFailedException cfe) {
								cfe.printStackTrace();
							}
						}
						// This client tunes directly. If either call throws, the task stops and
						// the FFT update is skipped. Other providers tune through the generic
						// controller.
						if (controllerProvider instanceof AsyncSrfsController) {
							AsyncSrfsController asc = (AsyncSrfsController) controllerProvider;
							try {
								asc.getClient().setCenterFrequency(center);
								asc.getClient().setSampleRate(rate);
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
						} else {
							controllerProvider.getController().setCenterFrequency(center);
							controllerProvider.getController().setSampleRate(rate);
						}
						
						// FFT display settings are posted to the view's thread because this code
						// runs on the pool worker.
						if(fftView != null) {
							final long centerF = center; 
							final long sampleF = rate; 
							System.out.println("ChannelPowerTrackerView.updateControllerForChannel(...) - Updating FFT Display (" + centerF + ", " + sampleF + ")");
							ChannelPowerTrackerView.this.post(new Runnable() { 
								@Override
								public void run() {	
									fftView.setDisplayConfiguration(centerF, sampleF); 
								} 
							});
						}
					}
				}

			});
		}
	}

	/**
	 * Records a no-reception sample in the history directly. The text and meter changes are posted
	 * to the view's thread, and then a redraw is requested.
	 */
	public void updateNoPower() {
		powerHistoryView.update(channel, false);

		post(new Runnable() {
			@Override
			public void run() {
				currentPowerTextView.setText("no rx");
				powerMeterView.setPower(powerMeterView.getMinPower());
			}
		});

		this.postInvalidate();
	}

	/**
	 * Takes one FFT captured at the given center and sample rate. The field is copied to a local
	 * so one channel is used throughout, even if the user changes it meanwhile. If a channel is
	 * set and lies within the captured span, its power is recomputed and shown; otherwise no power
	 * is reported.
	 */
	public void updatePower(long center, long rate, final float[] fft) {
		Channel channel = this.channel;
		if (channel != null && channel.isInBounds(center, rate)) {
			channel.updatePower(center, rate, fft);

			final float power = channel.getChannelPower();

			powerHistoryView.update(channel);
			powerMap.update(channel);

			post(new Runnable() {
				@Override
				public void run() {
					// Readings below the meter's minimum show "low". Others show the power
					// truncated toward zero, so -85.7 shows -85 dBm.
					if (power >= powerMeterView.getMinPower()) {
						currentPowerTextView.setText(String.format("%d dBm", (int) power));
					} else {
						currentPowerTextView.setText("low");
					}
					powerMeterView.setPower(power);
				}
			});

			this.postInvalidate();
		} else {
			updateNoPower();
		}
	}

	/**
	 * Clears the history and the map's points; the current channel is kept.
	 */
	public void clearData() {
		powerHistoryView.clearData();
		powerMap.clearData();

		this.postInvalidate();
	}

}
