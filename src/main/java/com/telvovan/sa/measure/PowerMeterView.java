/*
 * An Android View that shows one power value as a PowerMeterRenderer bar inside its padding.
 * Setters pass their values to the renderer and call postInvalidate so the change shows on the
 * next draw.
 */
package com.telvovan.sa.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class PowerMeterView extends View {
	protected PowerMeterRenderer renderer = null;
	protected float currentPower;

	public PowerMeterView(Context context) {
		super(context);
		initView();
	}

	public PowerMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PowerMeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	protected void initView() {
		renderer = new PowerMeterRenderer();
		// Starting at minPower lights no cells: that value is not clamped, and no cell's threshold
		// is below it.
		currentPower = renderer.getMinPower();
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);

		renderer.draw(
				c,
				getPaddingLeft(),
				getPaddingTop(),
				getWidth() - (getPaddingLeft() + getPaddingRight()),
				getHeight() - (getPaddingTop() + getPaddingBottom()),
				currentPower);
	}

	public void setCellHeight(float cellHeight) {
		renderer.setCellHeight(cellHeight);
		postInvalidate();
	}

	public float getCellHeight() {
		return renderer.getCellHeight();
	}

	public void setCellSpacing(float cellSpacing) {
		renderer.setCellSpacing(cellSpacing);
		postInvalidate();
	}

	public float getCellSpacing() {
		return renderer.getCellSpacing();
	}

	public void setMinPower(float min) {
		renderer.setMinPower(min);
		postInvalidate();
	}

	public float getMinPower() {
		return renderer.getMinPower();
	}

	public void setMaxPower(float max) {
		renderer.setMaxPower(max);
		postInvalidate();
	}

	public float getMaxPower() {
		return renderer.getMaxPower();
	}

	public float getPower() {
		return currentPower;
	}

	/**
	 * Values outside the renderer's range are clamped only when drawn; the stored power keeps its
	 * value as given.
	 */
	public void setPower(float power) {
		this.currentPower = power;
		postInvalidate();
	}

};
