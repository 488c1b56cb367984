/*
 * Exercises SAActivity's options menu and hardware keys through the activity a inherited from
 * StartedApp. It covers the licence dialog and its scan button, preferences applied when their
 * activity returns, the sweep, and the centre-frequency dialog with and without a running
 * simulator. It also covers the access-point toggle, volume and D-pad keys, exit, and the Record
 * dialog. Items are chosen with LocalSourcesTest.select, and dialogs are found with dialogTitled,
 * which polls until the newest shown dialog is an AlertDialog with the wanted title. Button
 * presses then go through click so the looper delivers them.
 */
package com.telvovan.mobile.sa;

import static com.telvovan.mobile.sa.LocalSourcesTest.select;
import static com.telvovan.mobile.sa.LocalSourcesTest.title;
import static com.telvovan.mobile.sa.LocalSourcesTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.tech.Frequency;
import com.telvovan.tech.rf.BasicFFTScaler;
import com.telvovan.tech.rf.FFTDataController;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The options menu items and keys of SAActivity; sources past the licence check where one is needed. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends StartedApp {

	static AlertDialog dialogTitled(String title) {
		// The title is compared with contentEquals because the shadow returns a CharSequence, and
		// waitFor's result is asserted with the title as the failure message.
		assertTrue(title, waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& title.contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Button clicks reach the dialog's listener through the main looper. */
	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static EditText entry(AlertDialog d) {
		// The dialog's custom view is the key entry field, so the cast holds only for dialogs
		// built with a bare EditText.
		return (EditText) shadowOf(d).getView();
	}

	@Test
	public void licenceKeyDialog() {
		LManager lManager = new LManager(a);
		// A key stored beforehand shows up prefilled in the entry.
		lManager.storeLicKey("stored");
		select(a, SAActivity.LIC_DIALOG_ID);
		AlertDialog d = dialogTitled("License Key Required");
		// The message carries the device serial in upper case.
		assertEquals("Device ID: " + Build.SERIAL.toUpperCase(), shadowOf(d).getMessage());
		assertEquals("stored", entry(d).getText().toString());

		// A blank entry stores an empty key.
		entry(d).setText("  ");
		// Two spaces are stored as an empty key, so the entry is trimmed before it is stored.
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("", lManager.getStoredLicKey());

		// A wrong key is refused, not stored, and the dialog comes back with it.
		select(a, SAActivity.LIC_DIALOG_ID);
		d = dialogTitled("License Key Required");
		entry(d).setText("wrong");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Confirming the Invalid Key dialog brings the licence dialog back with the rejected text
		// still in it, while the stored key stays empty from the previous step.
		click(dialogTitled("Invalid Key"), DialogInterface.BUTTON_POSITIVE);
		d = dialogTitled("License Key Required");
		assertEquals("wrong", entry(d).getText().toString());
		assertEquals("", lManager.getStoredLicKey());
	}

	@Test
	public void scanReopensTheLicenceDialog() {
		// A barcode scanner app is installed.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering the scanner activity and its SCAN filter gives an activity to answer the
		// SCAN intent the neutral button sends.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(scanner, filter);

		select(a, SAActivity.LIC_DIALOG_ID);
		click(dialogTitled("License Key Required"), DialogInterface.BUTTON_NEUTRAL);
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

		// Feeding back RESULT_OK with a SCAN_RESULT extra reopens the licence dialog with the
		// scanned text as its entry.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "scanned").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals("scanned", entry(dialogTitled("License Key Required")).getText().toString());
	}

	@Test
	public void preferencesApplyOnReturn() {
		select(a, SAActivity.PREFERENCES_ID);
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SAActivity.PREFERENCE_CHANGE_CODE, open.requestCode);
		SAPreferenceActivity p = Robolectric.buildActivity(SAPreferenceActivity.class, open.intent).setup().get();
		ListPreference types = (ListPreference) p.findPreference(a.getString(R.string.preferences_source_type));
		String[] names = new String[DataSourceType.values().length];
		for (DataSourceType t : DataSourceType.values()) {
			names[t.ordinal()] = t.getName();
		}
		// The source-type list shows each DataSourceType name at its ordinal's position.
		assertArrayEquals(names, types.getEntries());
		for (int key : new int[] { R.string.preferences_ip_address, R.string.preferences_port,
				R.string.preferences_center_frequency_resolution, R.string.preferences_sample_rate_resolution,
				R.string.preferences_sweep_start, R.string.preferences_sweep_end, R.string.preferences_sweep_resolution,
				R.string.preferences_estimate_channel_power, R.string.preferences_worldwind_enabled }) {
			assertNotNull(p.findPreference(a.getString(key)));
		}

		// Values are written straight to shared preferences and RESULT_OK is replayed for the same
		// intent, so "100 kHz" becomes a resolution of 100000 Hz, "400 MHz" a sweep start of
		// 400000000 Hz, and channel power estimation turns off.
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(a.getString(R.string.preferences_center_frequency_resolution), "100 kHz")
				.putString(a.getString(R.string.preferences_sample_rate_resolution), "10 kHz")
				.putString(a.getString(R.string.preferences_sweep_start), "400 MHz")
				.putString(a.getString(R.string.preferences_sweep_end), "500 MHz")
				.putBoolean(a.getString(R.string.preferences_estimate_channel_power), false).commit();
		p.finish();
		shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, null);
		BasicFFTView fft = a.mNavigationHelper.getFFTView();
		assertEquals(100000L, fft.getCenterFrequencyResolution());
		assertEquals(10000L, fft.getSampleRateResolution());
		assertFalse(fft.isChannelPowerManagementEnabled());
		assertEquals(400000000L, a.connectionFactory.sweepStartFrequency);
		assertEquals(500000000L, a.connectionFactory.sweepEndFrequency);
		// These settings apply in place, so the activity keeps running.
		assertFalse(a.isFinishing());
	}

	@Test
	public void worldWindSwitchRestarts() {
		select(a, SAActivity.PREFERENCES_ID);
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putBoolean(a.getString(R.string.preferences_worldwind_enabled), true).commit();
		// Turning the worldwind preference on and returning makes the activity finish and start a
		// fresh SAActivity, unlike the settings in the previous test.
		shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertEquals(SAActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sweepStepsAndItsTitleFollows() throws Exception {
		a.connectionFactory.startSimulator();
		FFTDataController c = a.connectionFactory.getDataControllerProvider().getController();
		select(a, SAActivity.SWEEP_ID);
		// Selecting the item starts stepping, and the wait ends once the title reads Stop Sweep
		// and the controller has reached 310 MHz.
		assertTrue(waitFor(() -> "Stop Sweep".equals(title(a, SAActivity.SWEEP_ID)) && c.getCenterFrequency() == 310000000L));
		assertEquals(10000000L, c.getSampleRate());

		// The search key (the window calls onSearchRequested) stops it; once the stepping loop has
		// ended the title is back.
		a.onSearchRequested();
		// An empty task is submitted to sweepPool and awaited for up to five seconds before the
		// main looper is idled and the title read.
		a.connectionFactory.sweepPool.submit(() -> { }).get(5, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		assertEquals("Start Sweep", title(a, SAActivity.SWEEP_ID));
	}

	@Test
	public void centerFrequencyDialogWithoutConnection() {
		BasicFFTView fft = a.mNavigationHelper.getFFTView();
		select(a, SAActivity.CONFIGURATION_ID);
		AlertDialog d = dialogTitled("Center Frequency");
		// The entry starts with the display centre written in its best unit.
		assertEquals(Frequency.Unit.toBestString(fft.getDisplayCenterFrequency(), true), entry(d).getText().toString());
		entry(d).setText("900 MHz");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// With no source connected, OK moves the display centre, and "900 MHz" parses to 900000000
		// Hz.
		assertEquals(900000000L, fft.getDisplayCenterFrequency());
	}

	@Test
	public void centerFrequencyDialogRetunesTheSource() {
		a.connectionFactory.startSimulator();
		FFTDataController c = a.connectionFactory.getDataControllerProvider().getController();
		select(a, SAActivity.CONFIGURATION_ID);
		AlertDialog d = dialogTitled("Center Frequency");
		// With the simulator running, the entry comes from the controller's centre rather than the
		// display's.
		assertEquals(Frequency.Unit.toBestString(c.getCenterFrequency(), true), entry(d).getText().toString());
		entry(d).setText("1 GHz");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The test waits for the controller to reach 1 GHz, then checks that the display centre
		// follows it.
		assertTrue(waitFor(() -> c.getCenterFrequency() == 1000000000L));
		assertEquals(1000000000L, a.mNavigationHelper.getFFTView().getDisplayCenterFrequency());
	}

	@Test
	public void toggleApReportsFailure() {
		select(a, SAActivity.WIFI_TETHER_ID);
		// Both toasts must appear: the Enabling WIFI AP toast, and the failure toast as the latest
		// one once the attempt ends.
		assertTrue(waitFor(() -> "Failed to enable AP".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(ShadowToast.showedToast("Enabling WIFI AP"));
	}

	@Test
	public void volumeKeysMoveTheScalerOffset() {
		a.connectionFactory.startSimulator();
		BasicFFTScaler scaler = (BasicFFTScaler) a.dataViewBinder.getScaler();
		float add = scaler.getAdd();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// Two ups and one down net one step, and with zero tolerance the offset must end exactly
		// one above its start.
		assertEquals(add + 1, scaler.getAdd(), 0);
	}

	@Test
	public void dpadAndBackSwitchTabs() {
		MainViewController nav = a.mNavigationHelper;
		assertTrue(nav.isFFTVisible());
		// Right moves from the FFT tab to the track tab and then to the IQ tab, and left steps
		// back one.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(nav.isPowerTrackingVisible());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(nav.isIVQVisible());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(nav.isPowerTrackingVisible());
		// Back from a tab other than FFT returns to the FFT tab instead of finishing the activity.
		a.onBackPressed();
		assertTrue(nav.isFFTVisible());
		assertFalse(a.isFinishing());
	}

	@Test
	public void exitClosesTheSourceAndFinishes() {
		// A centre of 1 Hz cannot equal the 800 MHz the wait looks for, so the wait cannot pass
		// before a frame arrives.
		a.mNavigationHelper.getFFTView().setDisplayCenterFrequency(1);
		a.connectionFactory.startSimulator();
		DataControllerProvider sim = a.connectionFactory.getDataControllerProvider();
		// Exit once the simulator's first frame shows (it moves the display), as a person would.
		assertTrue(waitFor(() -> a.mNavigationHelper.getFFTView().getDisplayCenterFrequency() == 800000000L));
		select(a, SAActivity.CLOSE_ID);
		// Checked with no wait: closing disconnects the simulator before the activity finishes.
		assertFalse(sim.isConnected());
		assertTrue(a.isFinishing());
	}

	@Test
	public void recordShowsAgainAfterBack() {
		select(a, SAActivity.RECORD_ID);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		// Back dismisses the first Record dialog once the looper runs, and selecting Record again
		// builds a new dialog rather than reshowing the old one.
		first.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertFalse(first.isShowing());
		select(a, SAActivity.RECORD_ID);
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
