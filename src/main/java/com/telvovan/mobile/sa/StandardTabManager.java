package com.telvovan.mobile.sa;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost tabs over support fragments (before API 11). Each tab's fragment is added at once,
 * hidden, under the tab's tag into the container, so it can be found by tag (and its onCreate
 * has run) right after addTab. A tab change shows its fragment, hides the others and is passed
 * on to the listener set with setOnTabChangedListener.
 */
public class StandardTabManager implements TabHost.OnTabChangeListener {

	protected final FragmentActivity mActivity;
	protected final TabHost mTabHost;
	protected final int mContainerId;
	protected final ArrayList<String> mTags = new ArrayList<String>();
	protected TabHost.OnTabChangeListener mListener = null;

	/** The TabHost shows nothing itself: the fragments live in the container. */
	static class EmptyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		EmptyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public StandardTabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
		mActivity = activity;
		mTabHost = tabHost;
		mContainerId = containerId;
		mTabHost.setOnTabChangedListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new EmptyTabFactory(mActivity));
		String tag = tabSpec.getTag();
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		FragmentTransaction ft = fm.beginTransaction();
		if (fragment == null) {
			fragment = Fragment.instantiate(mActivity, clss.getName(), args);
			ft.add(mContainerId, fragment, tag);
		}
		mTags.add(tag);
		mTabHost.addTab(tabSpec);
		// The first tab may become current without a tab change: show its fragment here.
		if (tag.equals(mTabHost.getCurrentTabTag())) {
			ft.show(fragment);
		} else {
			ft.hide(fragment);
		}
		ft.commit();
		fm.executePendingTransactions();
	}

	public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onTabChanged(String tabId) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (String tag : mTags) {
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment != null) {
				if (tag.equals(tabId)) {
					ft.show(fragment);
				} else {
					ft.hide(fragment);
				}
			}
		}
		ft.commit();
		fm.executePendingTransactions();
		if (mListener != null) {
			mListener.onTabChanged(tabId);
		}
	}
}
