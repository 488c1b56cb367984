/*
 * Embeds PowerTrackingActivity in a fragment. onCreate starts the activity under the id
 * "trackingMap" in the fragment's LocalActivityManager and keeps its window's decor view.
 * onCreateView then places that view inside a newly inflated container. The same decor view is
 * reused each time the fragment's view is recreated.
 */
package com.telvovan.mobile.sa;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.telvovan.sa.measure.ChannelPowerTrackerView;

public class PowerTrackingFragment extends LocalActivityManagerFragment {
    protected PowerTrackingActivity powerTrackingActivity = null;
    protected View mainView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getActivity(), PowerTrackingActivity.class);
        Window window = getLocalActivityManager().startActivity("trackingMap", intent);
        View currentView = window.getDecorView();
        // FOCUS_AFTER_DESCENDANTS gives the container focus only when none of the embedded map or
        // tracker views wants it.
        currentView.setFocusableInTouchMode(true);
        if(currentView instanceof ViewGroup)
            ((ViewGroup)currentView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Fetched by the same id so the fragment can expose the activity's tracker view.
        powerTrackingActivity = (PowerTrackingActivity) getLocalActivityManager().getActivity("trackingMap");
        mainView = currentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.power_tracking_fragment, null, false);
        // A view can have only one parent, so on recreation the decor view is detached from the
        // previous container first; otherwise addView would throw.
        if(mainView != null && mainView.getParent() != null)
            ((ViewGroup)mainView.getParent()).removeView(mainView);
        contentView.addView(mainView);
        return contentView;
    }

    public PowerTrackingActivity getPowerTrackingActivity() {
        return powerTrackingActivity;
    }

    /**
     * Valid only after onCreate; before then powerTrackingActivity is null.
     */
    public ChannelPowerTrackerView getChannelPowerTrackingView() {
        return powerTrackingActivity.getPowerTrackingView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
