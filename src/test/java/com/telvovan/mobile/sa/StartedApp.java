package com.telvovan.mobile.sa;

import static com.telvovan.mobile.sa.LocalSourcesTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper, the set-up of LocalSourcesTest, MenuTest and GesturesTest: the app started for each test, its
 * source closed after it.
 */
abstract class StartedApp {

	SAActivity a;

	@Before
	public void setUp() {
		a = start();
	}

	@After
	public void tearDown() {
		if (a != null) a.connectionFactory.disconnectNow();
		ShadowAudioRecord.clearSource();
	}

	/** SAActivity as the start command opens it, its licence dialog cancelled. */
	static SAActivity start() {
		SAActivity a = Robolectric.buildActivity(SAActivity.class).setup().get();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		return a;
	}
}
