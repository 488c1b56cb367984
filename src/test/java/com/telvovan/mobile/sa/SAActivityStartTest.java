/*
 * Starts SAActivity under Robolectric and then either asserts its initial screen or replays steps
 * given in system properties. start first writes sa.prefs into the default preferences, builds the
 * activity through setup, and reports. With sa.steps it runs each step through step and report,
 * then tears the activity down; otherwise it checks the tabs, the licence dialog and tab
 * switching. report idles the activity's worker and the main looper, prints what appeared since
 * the previous report using seenDialogs and seenToasts, and writes a screenshot numbered by shot.
 */
package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, and the README's start command. Without properties it is the start test.
 * With them it opens SAActivity the way a person does, then takes the steps in order:
 *   -Dsa.prefs="key=value;..."   default SharedPreferences set before the start (keys: res/values/strings.xml;
 *                                true/false are stored as booleans, other values as strings)
 *   -Dsa.steps="step;..."        an options-menu item by its title, or tab:NAME, button:TEXT (of the
 *                                front dialog), key:NAME (a KeyEvent.KEYCODE_ name without the prefix)
 *   -Dsa.wait=MS                 main-looper idling after each step (default 500)
 *   -Dsa.out=DIR                 where the PNG of the screen after each step goes (default target/screens)
 * After each step it prints the dialogs and toasts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class SAActivityStartTest {

	private SAActivity activity;
	/**
	 * Dialogs already printed, so each one is listed once across all reports.
	 */
	private final List<Dialog> seenDialogs = new ArrayList<Dialog>();
	/**
	 * Index of the first toast in the application's toast list that has not been printed yet.
	 */
	private int seenToasts = 0;
	/**
	 * Counter that prefixes screenshot names, keeping them in step order.
	 */
	private int shot = 0;

	@Test
	public void start() throws Exception {
		String prefs = System.getProperty("sa.prefs", "");
		// Pairs without '=' are skipped, and the split limit of 2 keeps any later '=' in the
		// value, so "a=true;b=x=y" stores boolean a as true and string b as "x=y".
		for (String pair : prefs.split(";")) {
			if (pair.contains("=")) {
				String[] kv = pair.split("=", 2);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
				// Only lowercase true or false become booleans, since matches is case-sensitive,
				// so "True" is stored as a string.
				if (kv[1].trim().matches("true|false")) {
					editor.putBoolean(kv[0].trim(), Boolean.parseBoolean(kv[1].trim())).commit();
				} else {
					editor.putString(kv[0].trim(), kv[1].trim()).commit();
				}
			}
		}
		// setup runs the activity through create, start, resume and visible, so the menu and
		// dialogs exist before the first report.
		ActivityController<SAActivity> controller = Robolectric.buildActivity(SAActivity.class).setup();
		activity = controller.get();
		report("start");
		String steps = System.getProperty("sa.steps", "");
		// With steps, the run ends here and none of the start assertions apply.
		if (!steps.isEmpty()) {
			for (String step : steps.split(";")) {
				step(step.trim());
				report(step.trim());
			}
			// Leaving the app stops its source (SAActivity.onStop).
			controller.pause().stop().destroy();
			return;
		}

		ActionBar bar = activity.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(3, bar.getTabCount());
		assertEquals("iq", bar.getTabAt(0).getText());
		assertEquals("fft", bar.getTabAt(1).getText());
		assertEquals("track", bar.getTabAt(2).getText());
		assertEquals("fft", bar.getSelectedTab().getText());
		assertTrue(activity.mNavigationHelper.getFFTView().isShown());

		// The licence dialog is already up once setup has returned.
		AlertDialog lic = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(lic.isShowing());
		assertEquals("License Key Required", shadowOf(lic).getTitle());
		assertEquals("Device ID: " + Build.SERIAL.toUpperCase(), shadowOf(lic).getMessage());

		lic.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		step("tab:iq");
		report("tab:iq");
		assertTrue(activity.mNavigationHelper.isIVQVisible());
		assertTrue(activity.mNavigationHelper.getTimeDomainView().isShown());
		assertTrue(activity.mNavigationHelper.getIVQView().isShown());
		assertFalse(activity.mNavigationHelper.getFFTView().isShown());
		step("tab:track");
		report("tab:track");
		assertTrue(activity.mNavigationHelper.isPowerTrackingVisible());
		assertTrue(activity.mNavigationHelper.getChannelPowerTrackerView().isShown());
		assertFalse(activity.mNavigationHelper.getTimeDomainView().isShown());
		step("tab:fft");
		assertTrue(activity.mNavigationHelper.getFFTView().isShown());
		assertFalse(activity.mNavigationHelper.getChannelPowerTrackerView().isShown());
	}

	private void step(String step) throws Exception {
		if (step.startsWith("tab:")) {
			ActionBar bar = activity.getActionBar();
			for (int i = 0; i < bar.getTabCount(); i++) {
				// Tab names compare case-insensitively, so tab:IQ selects the iq tab, and a name
				// that matches no tab does nothing.
				if (bar.getTabAt(i).getText().toString().equalsIgnoreCase(step.substring(4))) {
					bar.selectTab(bar.getTabAt(i));
				}
			}
		} else if (step.startsWith("button:")) {
			// Buttons are searched for in the front dialog only, and a missing dialog fails the
			// step.
			Dialog front = frontDialog();
			assertNotNull("no dialog for " + step, front);
			clickButton(front.getWindow().getDecorView(), step.substring(7));
		} else if (step.startsWith("key:")) {
			// The name gets the KEYCODE_ prefix, so key:BACK sends KEYCODE_BACK, as a down event
			// followed by an up event.
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else {
			Menu menu = shadowOf(activity).getOptionsMenu();
			assertNotNull("no options menu", menu);
			boolean found = false;
			// A menu title must match the whole step text; the first match is selected through
			// onMenuItemSelected, and an unknown title fails the step.
			for (int i = 0; i < menu.size() && !found; i++) {
				if (step.contentEquals(menu.getItem(i).getTitle())) {
					activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
					found = true;
				}
			}
			assertTrue("no menu item " + step, found);
		}
	}

	private boolean clickButton(View v, String text) {
		// Searches the view tree depth-first: the first shown Button whose text equals the wanted
		// text is clicked, and the result of performClick decides whether the search stops.
		if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.isShown()) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickButton(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private Dialog frontDialog() {
		Dialog front = null;
		// The last dialog in the shown list that is still showing is taken as the front one, and
		// null comes back when none is showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				front = d;
			}
		}
		return front;
	}

	/** Lets the activity's worker finish its jobs and idles the main looper for sa.wait ms. */
	private void idle() throws Exception {
		long wait = Long.getLong("sa.wait", 500);
		// The loop runs wait/50 + 1 times, which is 11 for the default 500 ms; with sa.wait=0 it
		// runs once without sleeping.
		for (long t = 0; t <= wait; t += 50) {
			// Each round waits up to 10 s for an empty task on activity.pool, then runs what the
			// main looper has ready.
			activity.pool.submit(new Runnable() {
				public void run() {
				}
			}).get(10, TimeUnit.SECONDS);
			ShadowLooper.idleMainLooper();
			Thread.sleep(wait == 0 ? 0 : 50);
		}
	}

	/** Idles, prints the dialogs and toasts shown since the last report, writes a PNG. */
	private void report(String step) throws Exception {
		idle();
		System.out.println("== " + step + (activity.isFinishing() ? " (activity finishing)" : ""));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!seenDialogs.contains(d)) {
				seenDialogs.add(d);
				ShadowDialog sd = Shadow.extract(d);
				// Only AlertDialogs have a message to print, so other dialogs print their title
				// alone.
				CharSequence message = d instanceof AlertDialog ? ((ShadowAlertDialog) sd).getMessage() : null;
				System.out.println("dialog: " + sd.getTitle() + (message == null ? "" : " | " + message));
			}
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; seenToasts < toasts.size(); seenToasts++) {
			// The toast text is read by reflection from the shadow's text field.
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(seenToasts)), "text"));
		}
		// Started intents are drained, so each one is printed once.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("started: " + started);
		}
		screenshot(step);
	}

	private void screenshot(String step) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which follows the w800dp-h480dp-land qualifiers
		// in @Config.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// Surfaces are painted over the decor's own drawing, and showing dialogs go on top, each
		// centred in the window.
		drawSurfaces(root, canvas);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				View dv = d.getWindow().getDecorView();
				canvas.save();
				canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
				dv.draw(canvas);
				canvas.restore();
			}
		}
		File dir = new File(System.getProperty("sa.out", "target/screens"));
		dir.mkdirs();
		// Each name is the two-digit shot number plus the step, with each run of other characters
		// turned into _, so shot 3 of tab:iq is 03-tab_iq.png.
		File file = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "_")));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file.getAbsolutePath());
	}

	/**
	 * A SurfaceView's pixels come from its render thread, which needs a real surface; here each
	 * shown one gets one frame of its surface callback's draw(Canvas) at its place on the screen.
	 */
	private void drawSurfaces(View v, Canvas canvas) throws Exception {
		if (v instanceof SurfaceView && v.isShown()) {
			SurfaceHolder holder = ((SurfaceView) v).getHolder();
			int[] at = new int[2];
			v.getLocationInWindow(at);
			for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
				Method draw;
				try {
					// getDeclaredMethod finds draw only when the callback's own class declares it,
					// so callbacks that inherit draw or lack it are skipped.
					draw = cb.getClass().getDeclaredMethod("draw", Canvas.class);
				} catch (NoSuchMethodException e) {
					continue;
				}
				// surfaceChanged first hands the callback the view's size; draw then paints into
				// the screen canvas, moved to the view's place in the window and clipped to its
				// bounds.
				cb.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
				// setAccessible allows calling a draw method that is not public.
				draw.setAccessible(true);
				canvas.save();
				canvas.translate(at[0], at[1]);
				canvas.clipRect(0, 0, v.getWidth(), v.getHeight());
				draw.invoke(cb, canvas);
				canvas.restore();
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				drawSurfaces(((ViewGroup) v).getChildAt(i), canvas);
			}
		}
	}
}
