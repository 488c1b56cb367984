/*
 * Tab navigation for devices below API 11, built on a TabHost whose own tab strip is shrunk to
 * zero size and replaced by a spinner in the compat action bar. The constructor runs setupTabs,
 * which adds three fragment tabs, looks each fragment up by tag to cache its views, and fills a
 * tag-to-index map. onPostCreate relies on mTabHost from that setup, so it must follow
 * construction; it links the spinner and the tabs so each follows the other. The visibility, next,
 * previous and showView methods all read or set the TabHost's current tab.
 */
package com.telvovan.mobile.sa.nav;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import com.telvovan.actionbarcompat.ActionBarFragmentActivity;
import com.telvovan.actionbarcompat.ActionBarHelper;
import com.telvovan.actionbarcompat.ActionBarHelperBase;
import com.telvovan.mobile.sa.PowerTrackingFragment;
import com.telvovan.mobile.sa.R;
import com.telvovan.mobile.sa.StandardTabManager;
import com.telvovan.mobile.sa.TimeIVQCombinedFragment;
import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.sa.fft.FFTFragment;
import com.telvovan.mobile.sa.ivq.IVQView;
import com.telvovan.mobile.sa.time.TimeDomainView;
import com.telvovan.sa.measure.ChannelPowerTrackerView;

import java.util.HashMap;

public class NavigationHelperBase extends NavigationHelper {

	public static final String IQ_TAG = ViewTabType.IQ.getTag();
	public static final String FFT_TAG = ViewTabType.FFT.getTag();
	public static final String TRACK_TAG = ViewTabType.TRACK.getTag();
	
	protected StandardTabManager mTabManager;
	protected TabHost mTabHost;

	protected BasicFFTView fftView;
	protected IVQView ivqView;
	protected TimeDomainView timeDomainView;
	protected ChannelPowerTrackerView channelPowerTrackerView;
	
	/**
	 * Maps each tab tag to its position in addTab order (IQ 0, FFT 1, TRACK 2); its size also sets
	 * the wrap point in showNext and showPrevious.
	 */
	protected HashMap<String,Integer> tabMap;
	
	public NavigationHelperBase(ActionBarFragmentActivity activity) {
		super(activity);
		mTabManager = null;
		mTabHost = null;
		fftView = null;
		ivqView = null;
		timeDomainView = null;
		channelPowerTrackerView = null;
		tabMap = new HashMap<String,Integer>();
		setupTabs();
	}
	

	
	
	public void setupTabs() {
		ViewGroup tabHolder = (ViewGroup) mActivity.findViewById(R.id.mainTabHolder);
		// The TabHost must be the first child of the holder, and setup() has to run before any tab
		// is added.
		TabHost tabHost = (TabHost) tabHolder.getChildAt(0);
		tabHost.setup();
		mTabHost = tabHost;
		mTabManager = new StandardTabManager(mActivity, tabHost, R.id.realtabcontent);
		mTabManager.addTab(mTabHost.newTabSpec(IQ_TAG).setIndicator("iq"),
				TimeIVQCombinedFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(FFT_TAG).setIndicator("fft"),
				FFTFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec(TRACK_TAG).setIndicator("track"),
				PowerTrackingFragment.class, null);
		
		mActivity.getActionBarHelper().setNavigationMode(ActionBarHelper.NAVIGATION_MODE_TABS);
		// Each fragment is found under the tag it was added with. The view getters sit in try
		// blocks, so one failure leaves only that field null. getTimeDomainView is outside a try,
		// so an exception from it ends setupTabs.
		TimeIVQCombinedFragment timeIVQCombinedFragment = (TimeIVQCombinedFragment) mActivity.getSupportFragmentManager().findFragmentByTag(IQ_TAG);
		timeDomainView = timeIVQCombinedFragment.getTimeDomainView();
		try {
			ivqView = timeIVQCombinedFragment.getIVQView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		FFTFragment fftFragment = (FFTFragment) mActivity.getSupportFragmentManager().findFragmentByTag(FFT_TAG);
		try {
			fftView = fftFragment.getFFTView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		PowerTrackingFragment powerTrackingFragment = (PowerTrackingFragment) mActivity.getSupportFragmentManager().findFragmentByTag(TRACK_TAG);
		try {
			channelPowerTrackerView = powerTrackingFragment.getChannelPowerTrackingView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These indices must match the order of the addTab calls above.
		tabMap.put(IQ_TAG, 0);
		tabMap.put(FFT_TAG, 1);
		tabMap.put(TRACK_TAG, 2);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		
		//hide the tab widget and navigate with a spinner in the action bar instead
		LinearLayout.LayoutParams tabWidgetLayoutParams = new LinearLayout.LayoutParams(0, 0);
		// The spinner gets a fixed width of 175 pixels and the full height of the bar.
		LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(175, LinearLayout.LayoutParams.MATCH_PARENT);
		// A zero-size tab widget is hidden, but the TabHost still switches content.
		mTabHost.getTabWidget().setLayoutParams(tabWidgetLayoutParams);
		
		final Spinner navigationSpinner = new Spinner(mActivity);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item, new CharSequence[]{"IQ","FFT","TRACK"});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		navigationSpinner.setAdapter(adapter);
		navigationSpinner.setLayoutParams(springLayoutParams);
		// Only the compat helper gives a view group to hold the spinner. Under any other helper
		// the tab widget is still shrunk and no spinner is added.
		if(mActivity.getActionBarHelper() instanceof ActionBarHelperBase) {
			ActionBarHelperBase actionBarHelper = (ActionBarHelperBase) mActivity.getActionBarHelper();
			ViewGroup actionBarCompat = actionBarHelper.getActionBarCompat();
			if(actionBarCompat != null) {
				actionBarCompat.addView(navigationSpinner);
				mTabManager.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

					@Override
					public void onTabChanged(String tabId) {
						// Keeps the spinner in step when the tab changes elsewhere, such as in
						// showNext. Spinner positions equal tab indices because the adapter lists
						// IQ, FFT and TRACK in tab order.
						navigationSpinner.setSelection(mTabHost.getCurrentTab());
					}

				});
				
				navigationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
							int position, long id) {
						// The spinner position is used directly as the tab index.
						mTabHost.setCurrentTab(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
					
				});
			} else {
				System.err.println("NavigationHelperBase - actionBarCompat is null???");
			}
		}
	}

	@Override
	public BasicFFTView getFFTView() {
		return fftView;
	}
	
	
	public IVQView getIVQView() {
		return ivqView;
	}

	public TimeDomainView getTimeDomainView() {
		return timeDomainView;
	}

	public ChannelPowerTrackerView getChannelPowerTrackerView() {
		return channelPowerTrackerView;
	}

	public boolean isTimeDomainVisible() {
		// The time-domain and IVQ views share the combined fragment on the IQ tab, so both report
		// visible under the same tag.
		return mTabHost.getCurrentTabTag().equals(IQ_TAG);
    }

	public boolean isIVQVisible() {
		return mTabHost.getCurrentTabTag().equals(IQ_TAG);
	}

	public boolean isFFTVisible() {
		return mTabHost.getCurrentTabTag().equals(FFT_TAG);
	}
	
	public boolean isPowerTrackingVisible() {
		return mTabHost.getCurrentTabTag().equals(TRACK_TAG);
	}

	/**
	 * Example: from tab 2, i becomes 3, which is not below the map size of 3, so it wraps to 0.
	 */
	public void showNext() {
		int i = mTabHost.getCurrentTab();
		i++;
		if(i >= tabMap.size()) {
			i = 0;
		}
		mTabHost.setCurrentTab(i);
	}
	
	/**
	 * Example: from tab 0, i becomes -1 and wraps to size minus one, which is 2.
	 */
	public void showPrevious() {
		int i = mTabHost.getCurrentTab();
		i--;
		if(i < 0) {
			i = tabMap.size() - 1;
		}
		mTabHost.setCurrentTab(i);
	}
	
	public void showView(ViewTabType type) {
		// If a type's tag is not in tabMap, get returns null, and unboxing it throws a
		// NullPointerException.
		mTabHost.setCurrentTab(tabMap.get(type.getTag()));
	}

}
