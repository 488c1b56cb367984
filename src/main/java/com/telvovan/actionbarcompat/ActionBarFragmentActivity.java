package com.telvovan.actionbarcompat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A support FragmentActivity with an action bar on every API level (see ActionBarHelper).
 */
public abstract class ActionBarFragmentActivity extends FragmentActivity {

	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	public ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBarHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
	}
}
