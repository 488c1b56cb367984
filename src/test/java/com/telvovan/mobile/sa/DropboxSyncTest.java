/*
 * Drives SAActivity's Dropbox actions under Robolectric: without a licence a test call opens a
 * License Key Required dialog, a sync uploads a file from era/recordings and reports completion,
 * and with no active network a sync reports the missing connection. idle waits on the activity's
 * pool and then runs the main looper before each check.
 */
package com.telvovan.mobile.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Dropbox Sync: refused without a licence; past the check, era/recordings goes up through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void syncUploadsRecordings() throws Exception {
        File account = tmp.newFolder("dropbox");
        // The upload is written under the folder named by dropbox.standin.dir, which the last
        // assertion reads back; the property is cleared in finally so it does not leak into other
        // tests.
        System.setProperty("dropbox.standin.dir", account.getPath());
        try {
            sync(account);
        } finally {
            System.clearProperty("dropbox.standin.dir");
        }
    }

    private void sync(File account) throws Exception {
        SAActivity activity = Robolectric.buildActivity(SAActivity.class).setup().get();

        // Counting the shown dialogs first lets the check require exactly one new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.testDropbox(null, null);
        idle(activity);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("License Key Required", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        File recordings = new File(Environment.getExternalStorageDirectory(), "era/recordings");
        recordings.mkdirs();
        // A varying byte pattern, so the byte-for-byte comparison would notice shifted, missing or
        // truncated content.
        byte[] capture = new byte[50000];
        for (int i = 0; i < capture.length; i++) {
            capture[i] = (byte) (i * 7);
        }
        Files.write(new File(recordings, "1_capture.bin").toPath(), capture);
        activity.syncDropbox(null, null);
        idle(activity);
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog shown; its final message must show the upload reached
        // 100.00%.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
        }
        assertEquals("Uploading 1_capture.bin (100.00%)...", shadowOf(progress).getMessage().toString());
        assertEquals("Dropbox Sync Complete", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(capture, Files.readAllBytes(new File(account, "recordings/1_capture.bin").toPath()));

        // Clearing the active network info makes the next sync find no connection and report it by
        // toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.syncDropbox(null, null);
        idle(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No Public Internet Connection"));
    }

    private static void idle(SAActivity activity) throws Exception {
        // Waits up to 10 s for an empty task on the activity's pool, then runs the main looper so
        // the dialogs and toasts posted by the sync are shown before the assertions.
        activity.pool.submit(new Runnable() {
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
