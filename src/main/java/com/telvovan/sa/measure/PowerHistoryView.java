/*
 * An Android View that records channel power into a 60-slot PowerSampleHistory, holding one sample
 * per 1000 ms window (the highest value in that window). On each draw it passes the history's
 * shared block to a PowerHistoryRenderer, inside the view's padding.
 */
package com.telvovan.sa.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.telvovan.mobile.tech.Channel;

public class PowerHistoryView extends View {
	protected PowerHistoryRenderer renderer = null;
	protected float currentPower;

	protected PowerSampleHistory sampleHistory = new PowerSampleHistory(60);

	public PowerHistoryView(Context context) {
		super(context);
		initView();
	}

	public PowerHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PowerHistoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void clearData() {
		sampleHistory.clear();
		postInvalidate();
	}

	public void update(Channel ch) {
		this.update(ch, true);
	}

	/**
	 * A null channel clears the history. When the flag is false, -140 is recorded in place of the
	 * channel power; this is below the renderer's default minPower, so it plots on the bottom
	 * edge. Exceptions are printed and swallowed, and postInvalidate is called either way so the
	 * view redraws.
	 */
	public void update(Channel ch, boolean updatedMeasurement) {
		try {
			if (ch != null) {
				if (updatedMeasurement) {
					sampleHistory.addSampleInWindow(ch.getChannelPower(), 1000l);
				} else {
					sampleHistory.addSampleInWindow(-140, 1000l);
				}
			} else {
				sampleHistory.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		postInvalidate();
	}

	protected void initView() {
		renderer = new PowerHistoryRenderer();
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);

		// Exceptions thrown while rendering are printed, not rethrown, so a bad frame leaves the
		// view's background drawn.
		try {
			renderer.draw(c, getPaddingLeft(), getPaddingTop(), getWidth() - (getPaddingLeft() + getPaddingRight()),
					getHeight() - (getPaddingTop() + getPaddingBottom()), sampleHistory.getSharedBlock());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
};
