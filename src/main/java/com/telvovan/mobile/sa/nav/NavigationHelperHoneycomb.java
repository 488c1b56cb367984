/*
 * Tab navigation for API 11 and up, using the platform action bar's own tabs through an
 * ActionBarTabManager. The constructor runs setupTabs, which adds three fragment tabs, caches the
 * views those fragments hold, and records each tab's position under its tag. The visibility checks
 * and next, previous and direct switching all work through the action bar's selected tab or
 * navigation index.
 */
package com.telvovan.mobile.sa.nav;

import android.annotation.TargetApi;
import android.app.ActionBar;

import com.telvovan.actionbarcompat.ActionBarFragmentActivity;
import com.telvovan.actionbarcompat.ActionBarHelper;
import com.telvovan.mobile.sa.ActionBarTabManager;
import com.telvovan.mobile.sa.PowerTrackingFragment;
import com.telvovan.mobile.sa.R;
import com.telvovan.mobile.sa.TimeIVQCombinedFragment;
import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.sa.fft.FFTFragment;
import com.telvovan.mobile.sa.ivq.IVQView;
import com.telvovan.mobile.sa.time.TimeDomainView;
import com.telvovan.sa.measure.ChannelPowerTrackerView;

import java.util.HashMap;

@TargetApi(11)
public class NavigationHelperHoneycomb extends NavigationHelper {

	protected ActionBarTabManager mTabManager;
	
	public static final String IQ_TAG = ViewTabType.IQ.getTag();
	public static final String FFT_TAG = ViewTabType.FFT.getTag();
	public static final String TRACK_TAG = ViewTabType.TRACK.getTag();
	
	/**
	 * Filled from the tabs actually present in the action bar, so positions follow the addTab
	 * order.
	 */
	protected HashMap<String, Integer> tabMap;
	
	protected BasicFFTView fftView;
	protected IVQView ivqView;
	protected TimeDomainView timeDomainView;
	protected ChannelPowerTrackerView channelPowerTrackerView;
	
	public NavigationHelperHoneycomb(ActionBarFragmentActivity activity) {
		super(activity);
		tabMap = new HashMap<String, Integer>();
		fftView = null;
		ivqView = null;
		timeDomainView = null;
		channelPowerTrackerView = null;
		setupTabs();
	}
	
	public void setupTabs() {
		final ActionBar bar = mActivity.getActionBar();
		// The string set with setTag on each tab is used later for the fragment lookup, the
		// visibility checks and tabMap.
		mTabManager = new ActionBarTabManager(mActivity, bar, R.id.realtabcontent);
		mTabManager.addTab(bar.newTab().setTag(IQ_TAG).setText("iq"),
				TimeIVQCombinedFragment.class, null);
		mTabManager.addTab(bar.newTab().setTag(FFT_TAG).setText("fft"),
				FFTFragment.class, null);
		mTabManager.addTab(bar.newTab().setTag(TRACK_TAG).setText("track"),
				PowerTrackingFragment.class, null);
		
		mActivity.getActionBarHelper().setNavigationMode(ActionBarHelper.NAVIGATION_MODE_TABS);
		// The fragment lookups and try blocks match the pre-Honeycomb helper. Only
		// getTimeDomainView is unguarded, so an exception from it ends setupTabs.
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
		// Tab.getTag returns Object, so toString recovers the tag string set above.
		for(int i = 0; i < mActivity.getActionBar().getTabCount(); i++) {
			tabMap.put(mActivity.getActionBar().getTabAt(i).getTag().toString(), i);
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
		// Comparing the Object tag with a String works because each tag was set as that String.
		// The IQ tab serves both this check and isIVQVisible.
		return mActivity.getActionBar().getSelectedTab().getTag().equals(IQ_TAG);
    }

	public boolean isIVQVisible() {
		return mActivity.getActionBar().getSelectedTab().getTag().equals(IQ_TAG);
	}

	public boolean isFFTVisible() {
		return mActivity.getActionBar().getSelectedTab().getTag().equals(FFT_TAG);
	}
	
	public boolean isPowerTrackingVisible() {
		return mActivity.getActionBar().getSelectedTab().getTag().equals(TRACK_TAG);
	}

	/**
	 * Wraps on the live tab count rather than on tabMap. With three tabs, index 2 steps to 3 and
	 * wraps to 0.
	 */
	public void showNext() {
		int i = mActivity.getActionBar().getSelectedNavigationIndex();
		i++;
		if(i >= mActivity.getActionBar().getTabCount()) {
			i = 0;
		}
		mActivity.getActionBar().setSelectedNavigationItem(i);
	}
	
	/**
	 * Example: index 0 becomes -1 and wraps to the tab count minus one, which is 2.
	 */
	public void showPrevious() {
		int i = mActivity.getActionBar().getSelectedNavigationIndex();
		i--;
		if(i < 0) {
			i = mActivity.getActionBar().getTabCount() - 1;
		}
		mActivity.getActionBar().setSelectedNavigationItem(i);
	}
	
	public void showView(ViewTabType type) {
		// If a tag is not in tabMap, get returns null and unboxing it throws a
		// NullPointerException.
		mActivity.getActionBar().setSelectedNavigationItem(tabMap.get(type.getTag()));
	}

}
