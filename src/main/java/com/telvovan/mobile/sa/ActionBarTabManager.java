package com.telvovan.mobile.sa;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Platform action bar tabs over support fragments. Each tab's fragment is added at once, hidden,
 * under the tab's tag into the container, so it can be found by tag (and its onCreate has run)
 * right after addTab. Selecting a tab shows its fragment and hides the one before.
 */
@TargetApi(11)
public class ActionBarTabManager implements ActionBar.TabListener {

	protected final FragmentActivity mActivity;
	protected final ActionBar mActionBar;
	protected final int mContainerId;

	public ActionBarTabManager(FragmentActivity activity, ActionBar actionBar, int containerId) {
		mActivity = activity;
		mActionBar = actionBar;
		mContainerId = containerId;
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		String tag = tab.getTag().toString();
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = Fragment.instantiate(mActivity, clss.getName(), args);
			fm.beginTransaction().add(mContainerId, fragment, tag).hide(fragment).commit();
		} else {
			fm.beginTransaction().hide(fragment).commit();
		}
		fm.executePendingTransactions();
		tab.setTabListener(this);
		mActionBar.addTab(tab);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		showFragment(tab, true);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		showFragment(tab, false);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
	}

	protected void showFragment(ActionBar.Tab tab, boolean show) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tab.getTag().toString());
		if (fragment != null) {
			if (show) {
				fm.beginTransaction().show(fragment).commit();
			} else {
				fm.beginTransaction().hide(fragment).commit();
			}
			fm.executePendingTransactions();
		}
	}
}
