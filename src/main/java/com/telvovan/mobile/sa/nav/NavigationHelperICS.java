/*
 * Used from API 14 up; it adds nothing to the inherited Honeycomb navigation.
 */
package com.telvovan.mobile.sa.nav;

import com.telvovan.actionbarcompat.ActionBarFragmentActivity;

public class NavigationHelperICS extends NavigationHelperHoneycomb {

	public NavigationHelperICS(ActionBarFragmentActivity activity) {
		super(activity);
	}
}
