package com.telvovan.actionbarcompat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.telvovan.mobile.sa.R;

/**
 * Before API 11: the action bar is the layout actionbar_compat, shown as the window's custom
 * title. Navigation is added to it by the caller (NavigationHelperBase puts a spinner in it).
 */
public class ActionBarHelperBase extends ActionBarHelper {

	protected ActionBarHelperBase(Activity activity) {
		super(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_compat);
	}

	public ViewGroup getActionBarCompat() {
		return (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
	}

	@Override
	public void setDisplayShowHomeEnabled(boolean show) {
	}

	@Override
	public void setDisplayShowTitleEnabled(boolean show) {
		View title = mActivity.findViewById(R.id.actionbar_compat_title);
		if (title != null) {
			title.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setNavigationMode(int mode) {
	}
}
