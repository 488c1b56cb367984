package com.telvovan.mobile.sa;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper, the application of every Robolectric test (src/test/resources/robolectric.properties):
 * fills in what Robolectric's ActivityThread lacks for a LocalActivityManager, which the TRACK tab
 * uses to host PowerTrackingActivity, and the access point state a device's Wi-Fi service gives.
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
		// A device's Wi-Fi service gives the access point's state (10 to 14 since API 14; 11, off,
		// here); Robolectric's answers 0 to every call.
		final IWifiManager wifi = IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE));
		ShadowServiceManager.addBinderService(Context.WIFI_SERVICE, IWifiManager.class, (IWifiManager) Proxy.newProxyInstance(
				IWifiManager.class.getClassLoader(), new Class<?>[] { IWifiManager.class }, (proxy, m, args) ->
				m.getName().equals("getWifiApEnabledState") ? WifiManager.WIFI_AP_STATE_DISABLED : m.invoke(wifi, args)));
	}
}
