/*
 * Holds a time domain view and an IVQView together in one layout inside a support Fragment. Both
 * views are built once in onCreate with the application context, attached to their holder groups
 * in onCreateView, and detached again in onDestroyView, so the same instances survive view
 * recreation and can be attached anew. getIVQView and getTimeDomainView hand those instances to
 * other code. The remaining lifecycle overrides only call the superclass.
 */
package com.telvovan.mobile.sa;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvovan.mobile.sa.ivq.IVQView;
import com.telvovan.mobile.sa.time.TimeDomainView;

public class TimeIVQCombinedFragment extends Fragment {
    protected View mainView = null;
    protected TimeDomainView timeDomainView = null;
    protected IVQView ivqView = null;

    public TimeIVQCombinedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView so that one instance lasts for the whole life of
        // the fragment, across any number of view recreations.
        this.ivqView = new IVQView(getActivity().getApplicationContext());
        this.ivqView.setFocusableInTouchMode(true);
        if ((Object) this.ivqView instanceof ViewGroup) {
            ((ViewGroup) (Object) this.ivqView).setDescendantFocusability(262144);
        }
        this.timeDomainView = new TimeDomainView(getActivity().getApplicationContext());
        this.timeDomainView.setFocusableInTouchMode(true);
        if ((Object) this.timeDomainView instanceof ViewGroup) {
            ((ViewGroup) (Object) this.timeDomainView).setDescendantFocusability(262144);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.time_ivq_combined_view, container, false);
        ViewGroup timeDomainHolder = (ViewGroup) vg.findViewById(R.id.timeDomainHolderView);
        ViewGroup ivqHolder = (ViewGroup) vg.findViewById(R.id.ivqHolderView);
        // addView fails for a view that already has a parent, which is why onDestroyView removes
        // both views from their holders before this runs again.
        timeDomainHolder.addView(this.timeDomainView);
        ivqHolder.addView(this.ivqView);
        this.mainView = vg;
        return this.mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detach the views so they can be re-added when the view is recreated
        if (this.mainView != null && this.mainView.getParent() != null && (this.mainView.getParent() instanceof ViewGroup)) {
            ((ViewGroup) this.mainView.getParent()).removeView(this.mainView);
        }
        // Without this, the next onCreateView would try to add a view whose parent is still the
        // old holder.
        if (this.ivqView != null && this.ivqView.getParent() != null && (this.ivqView.getParent() instanceof ViewGroup)) {
            ((ViewGroup) this.ivqView.getParent()).removeView(this.ivqView);
        }
        if (this.timeDomainView != null && this.timeDomainView.getParent() != null && (this.timeDomainView.getParent() instanceof ViewGroup)) {
            ((ViewGroup) this.timeDomainView.getParent()).removeView(this.timeDomainView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Null until onCreate has run.
     */
    public IVQView getIVQView() {
        return this.ivqView;
    }

    public TimeDomainView getTimeDomainView() {
        return this.timeDomainView;
    }
}
