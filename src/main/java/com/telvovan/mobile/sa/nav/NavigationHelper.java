/*
 * Switches the main screen among the IQ, FFT and power-tracking fragments and exposes the views
 * those fragments hold. The static factory picks a subclass from the running API level.
 */
package com.telvovan.mobile.sa.nav;

import android.os.Build;
import android.os.Bundle;

import com.telvovan.actionbarcompat.ActionBarFragmentActivity;
import com.telvovan.mobile.sa.MainViewController;
import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.sa.ivq.IVQView;
import com.telvovan.mobile.sa.time.TimeDomainView;
import com.telvovan.sa.measure.ChannelPowerTrackerView;

public abstract class NavigationHelper implements MainViewController {

	protected ActionBarFragmentActivity mActivity;
	
	public static NavigationHelper createInstance(ActionBarFragmentActivity activity) {
		// The checks run newest first: API 14 and up gets the ICS helper, 11 to 13 the Honeycomb
		// helper, and anything older the base helper.
		return Build.VERSION.SDK_INT >= 14 ? new NavigationHelperICS(activity) :
				Build.VERSION.SDK_INT >= 11 ? new NavigationHelperHoneycomb(activity) :
					new NavigationHelperBase(activity);
	}
	
	protected NavigationHelper(ActionBarFragmentActivity activity) {
		mActivity = activity;
	}
	
	public abstract BasicFFTView getFFTView();

	public abstract IVQView getIVQView();

	public abstract TimeDomainView getTimeDomainView();

	public abstract ChannelPowerTrackerView getChannelPowerTrackerView();

	public void onPostCreate(Bundle savedInstanceState) {
	}

}
