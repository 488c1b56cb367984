/*
 * Map-based activity whose layout holds the ChannelPowerTrackerView. PowerTrackingFragment starts
 * it inside a LocalActivityManager and reaches the tracker through getPowerTrackingView.
 */
package com.telvovan.mobile.sa;

import android.os.Bundle;

import com.telvovan.sa.measure.ChannelPowerTrackerView;
import com.google.android.maps.MapActivity;

public class PowerTrackingActivity extends MapActivity {
    protected ChannelPowerTrackerView powerTrackerView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.channel_power_tracking_view);

        powerTrackerView = (ChannelPowerTrackerView) findViewById(R.id.channelPowerTrackerView);
    }

    /**
     * Null until onCreate has run.
     */
    public ChannelPowerTrackerView getPowerTrackingView() {
        return powerTrackerView;
    }

    // Hosted inside a LocalActivityManager, so back presses go to the hosting activity
    @Override
    public void onBackPressed() {
        try {
            // Without a parent the exception is only printed, and the press has no other effect.
            getParent().onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return true;
    }

}
