package com.telvovan.mobile.sa.fft;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvovan.mobile.sa.R;

/**
 * Holds the BasicFFTView, built once in onCreate and reused each time the fragment's view
 * hierarchy is recreated.
 */
public class FFTFragment extends Fragment {
	protected BasicFFTView fftView = null;

	public FFTFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fftView = (BasicFFTView) LayoutInflater.from(getActivity()).inflate(R.layout.fft_fragment_view, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A View may have only one parent: detach it from the previous hierarchy first.
		if (this.fftView.getParent() instanceof ViewGroup) {
			((ViewGroup) this.fftView.getParent()).removeView(this.fftView);
		}
		return this.fftView;
	}

	/**
	 * Returns the same instance for the fragment's lifetime. It is null before onCreate.
	 */
	public BasicFFTView getFFTView() {
		return this.fftView;
	}
}
