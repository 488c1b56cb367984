/*
 * Checks that both the Matchstiq and the Sidekiq Record views refuse an empty recordings count,
 * each with its own toast, using views not attached to any connection.
 */
package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.telvovan.mobile.sa.view.matchstiq.MatchstiqRxSamplesView;
import com.telvovan.mobile.sa.view.sidekiq.SidekiqRxSamplesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Record with the count of recordings emptied: the Record dialog's views say so and close their progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class RecordCountTest {

    /**
     * Clears the recordings field, clicks Record and idles the main looper, then asserts that the
     * latest dialog no longer shows.
     */
    static void recordWithNoCount(View view) {
        ((EditText) view.findViewById(R.id.totalRecordingsEditText)).setText("");
        view.findViewById(R.id.recordButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyCountIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recordWithNoCount(new MatchstiqRxSamplesView(activity));
        assertEquals("Recording count is invalid", ShadowToast.getTextOfLatestToast());
        // One activity hosts both views, and the toast text differs between them, so each is
        // checked right after its own click.
        recordWithNoCount(new SidekiqRxSamplesView(activity));
        assertEquals("Total recordings is invalid", ShadowToast.getTextOfLatestToast());
    }
}
