package com.telvovan.actionbarcompat;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Reaches the action bar of an ActionBarFragmentActivity: the platform ActionBar from API 11 on,
 * the compat bar of ActionBarHelperBase before.
 */
@TargetApi(11)
public class ActionBarHelper {

	public static final int NAVIGATION_MODE_TABS = ActionBar.NAVIGATION_MODE_TABS;

	protected Activity mActivity;

	public static ActionBarHelper createInstance(Activity activity) {
		return Build.VERSION.SDK_INT >= 11 ? new ActionBarHelper(activity) : new ActionBarHelperBase(activity);
	}

	protected ActionBarHelper(Activity activity) {
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	public void setDisplayShowHomeEnabled(boolean show) {
		mActivity.getActionBar().setDisplayShowHomeEnabled(show);
	}

	public void setDisplayShowTitleEnabled(boolean show) {
		mActivity.getActionBar().setDisplayShowTitleEnabled(show);
	}

	public void setNavigationMode(int mode) {
		mActivity.getActionBar().setNavigationMode(mode);
	}
}
