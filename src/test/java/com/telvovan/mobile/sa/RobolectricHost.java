package com.telvovan.mobile.sa;

import android.app.ActivityThread;
import android.app.Application;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper, the application of every Robolectric test (src/test/resources/robolectric.properties):
 * fills in what Robolectric's ActivityThread lacks for a LocalActivityManager, which the TRACK tab
 * uses to host PowerTrackingActivity.
 */
public class RobolectricHost extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// A device's ActivityThread has its system context; Robolectric's has none.
		ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext",
				RuntimeEnvironment.getApplication().getBaseContext());
		// With this flag on, the launch asks the package manager for the SDK sandbox package,
		// which Robolectric's package manager does not answer.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}
}
