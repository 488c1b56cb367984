/*
 * Draws a block of power samples as a glowing line graph inside a padded data area, with labelled
 * horizontal power grid lines on the left and labelled time ticks below. draw clips and translates
 * the canvas to the given rectangle, works out the data area, then calls drawData, drawPowerAxis
 * and drawTimeAxis in that order. drawData and drawTimeAxis each run under their own nested clip
 * and are skipped when there are fewer than two values. The trace and the grid both read minPower,
 * maxPower and timeWidth, so changing these rescales both together.
 */
package com.telvovan.sa.measure;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;

import com.telvovan.mobile.util.DisplayDensity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders values from a PowerSampleHistory on a canvas, along with a power
 * amplitude scale, a time scale, and a border around the data display area. An
 * overall height and width are specified and the data display area is where the
 * actual data is shown.
 */
public class PowerHistoryRenderer {

	/**
	 * Powers map linearly between these bounds: minPower sits on the data area's bottom edge and
	 * maxPower on its top.
	 */
	protected float minPower = -100;
	protected float maxPower = -40;

	/**
	 * drawData treats this as the number of sample slots across the data area, and drawTimeAxis
	 * treats it as seconds. The two agree when samples arrive about once per second, as with the
	 * 1000 ms window PowerHistoryView passes.
	 */
	protected float timeWidth = 60;

	/**
	 * Formats tick labels as wall-clock hours, minutes and seconds in the device's default time
	 * zone.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

	protected Paint axisPaint = new Paint();
	protected Paint timeAxisPaint;
	protected Paint outlinePaint;
	protected Paint labelPaint;
	protected Paint dataPaint;
	protected Paint _paintSimple, _paintBlur;
	protected Paint axisLabelPaint;

	public PowerHistoryRenderer() {
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setColor(Color.LTGRAY);
		axisPaint.setStrokeWidth(0.5f);
		axisPaint.setAntiAlias(true);

		timeAxisPaint = new Paint();
		timeAxisPaint.setStyle(Paint.Style.STROKE);
		timeAxisPaint.setColor(Color.LTGRAY);
		timeAxisPaint.setStrokeWidth(1f);
		timeAxisPaint.setAntiAlias(true);

		outlinePaint = new Paint();
		outlinePaint.setColor(Color.LTGRAY);
		outlinePaint.setStyle(Paint.Style.STROKE);

		dataPaint = new Paint();
		dataPaint.setStyle(Paint.Style.STROKE);
		dataPaint.setColor(Color.RED);
		dataPaint.setStrokeWidth(3f);
		dataPaint.setAntiAlias(true);

		// _paintSimple draws the sharp trace. _paintBlur copies its settings, then widens, fades
		// and blurs them more, so drawing it first beneath the sharp trace gives a glow.
		_paintSimple = new Paint();
		_paintSimple.setAntiAlias(true);
		_paintSimple.setDither(true);
		_paintSimple.setColor(Color.argb(255, 24, 131, 161));
		_paintSimple.setStrokeWidth(4);
		_paintSimple.setStyle(Paint.Style.STROKE);
		_paintSimple.setStrokeJoin(Paint.Join.ROUND);
		_paintSimple.setStrokeCap(Paint.Cap.ROUND);
		_paintSimple.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));

		_paintBlur = new Paint();
		_paintBlur.set(_paintSimple);
		_paintBlur.setDither(true);
		_paintBlur.setStyle(Paint.Style.STROKE);
		_paintBlur.setStrokeJoin(Paint.Join.ROUND);
		_paintBlur.setStrokeCap(Paint.Cap.ROUND);
		_paintBlur.setColor(Color.argb(100, 24, 131, 161));
		_paintBlur.setStrokeWidth(8);
		_paintBlur.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));
		_paintBlur.setAntiAlias(true);

		axisLabelPaint = new Paint();
		axisLabelPaint.setColor(Color.WHITE);
		axisLabelPaint.setAntiAlias(true);
		axisLabelPaint.setTextSize(DisplayDensity.scale(12));
		axisLabelPaint.setTypeface(Typeface.DEFAULT);
	}

	public void draw(Canvas c, float x, float y, float width, float height, PowerSampleHistory.TimestampedPowerBlock block) {
		c.save();

		float[] powers = block.getPowers();

		// The clip is set before translate, so it uses the caller's coordinates; everything drawn
		// afterwards is relative to (x, y).
		RectF clip = new RectF(x, y, x + width, y + height);
		c.clipRect(clip);

		c.translate(x, y);

		// Fixed margins leave room for power labels on the left and time labels below the data
		// area.
		float leftPad = 70f;
		float topPad = 10f;
		float rightPad = 25f;
		float axisHeight = 35f;

		RectF dataArea = new RectF(leftPad, topPad, width - rightPad, height - axisHeight);

		// A line needs at least two points; with fewer, only the power grid and the border are
		// drawn.
		if (powers != null && powers.length >= 2) {
			c.save();
			c.clipRect(dataArea);
			drawData(c, 0, 0, width, height - 25, dataArea, powers);
			c.restore();
		}

		drawPowerAxis(c, 0, 0, width, height, dataArea);

		if (powers != null && powers.length >= 2) {
			c.save();
			// This clip spans the data area's width and runs down to the full height, so ticks and
			// labels below the area show, but text past its left or right edge is cut.
			RectF timeAxisArea = new RectF(dataArea.left, dataArea.top, dataArea.right, height);
			c.clipRect(timeAxisArea);

			drawTimeAxis(c, 0, 0, width, height, dataArea, block.getStartTime(), powers.length);
			c.restore();
		}

		// draw data area border
		c.drawLine(dataArea.left, dataArea.bottom, dataArea.left, height, outlinePaint);
		c.drawLine(dataArea.right, dataArea.bottom, dataArea.right, height, outlinePaint);
		c.drawRect(dataArea, outlinePaint);

		c.restore();
	}

	protected void drawPowerAxis(Canvas c, float x, float y, float width, float height, RectF dataArea) {
		float powerRange = maxPower - minPower;
		float leftPad = 10f;

		float strHeight = axisLabelPaint.getTextSize();

		float step = 10;
		// Example: a range of 60 at step 10 gives 6 gaps; with 24 px text the data area must be at
		// least 144 px tall, or labels every 20 are used instead.
		if (dataArea.height() < ((powerRange / step) * strHeight)) {
			step = 20;
		}

		for (float pwr = minPower; pwr <= maxPower; pwr += step) {
			// Example: with -100 to -40 and a 300 px tall area, -70 lands 150 px above the bottom.
			float y1 = dataArea.bottom - (((pwr - minPower) / powerRange) * dataArea.height());

			if (y1 <= 0 || y1 >= height) {
				continue;
			}

			String str = String.valueOf((int) pwr);
			axisLabelPaint.measureText(str);

			float strX = x + leftPad;
			// Moving the baseline down by half the text size roughly centres the label on its grid
			// line.
			float strY = y1 + strHeight / 2;

			c.drawText(str, strX, strY, axisLabelPaint);

			c.drawLine(dataArea.left, y1, dataArea.right, y1, axisPaint);
		}

	}

	protected void drawTimeAxis(Canvas c, float x, float y, float width, float height, RectF dataArea, long startReference, int sampleCount) {
		float bottomSpace = height - dataArea.bottom;

		int startRefS = (int) (startReference / 1000l);

		int secondDiv = 20;

		// Example: a start of 1234 s gives an offset of 14, so ticks fall where the
		// elapsed-realtime second count is a multiple of 20.
		int initialOffset = startRefS % secondDiv;

		float stringHeight = axisLabelPaint.getTextSize();

		// this maps SystemClock.elapsedRealtime() time to regular unix/java time
		long timeRef = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - (startRefS * 1000L));

		// t counts seconds back from the reference and begins one step before the offset, so a
		// tick just past the right edge still shows its label. With offset 14 it takes -6, 14, 34,
		// 54, 74 and 94, and clipping drops whatever falls outside the area.
		for (int t = initialOffset - secondDiv; t < (timeWidth + 40); t += secondDiv) {
			float x1 = dataArea.right - ((((float) t) / timeWidth) * dataArea.width());
			long time = timeRef - (t * 1000);

			String str = dateFormat.format(new Date(time));
			float strWidth = axisLabelPaint.measureText(str);

			// Each label ends at its tick line.
			float strX = x1 - strWidth;
			float strY = dataArea.bottom + stringHeight + 5f;

			c.drawText(str, strX, strY, axisLabelPaint);

			c.drawLine(x1, dataArea.bottom + 10f, x1, dataArea.top, timeAxisPaint);
		}

	}

	private float clamp(float power) {
		if (power < minPower) {
			power = minPower;
		}

		if (power > maxPower) {
			power = maxPower;
		}

		return power;
	}

	protected void drawData(Canvas c, float x, float y, float width, float height, RectF dataArea, float[] powers) {
		final float powerRange = maxPower - minPower;

		final float dataAreaWidth = dataArea.width();
		// Sample slots have timeWidth - 1 gaps, so 60 samples span exactly the full width.
		final float timeBinWidth = dataAreaWidth / (timeWidth - 1);

		Path p = new Path();
		for (int i = 0; i < powers.length; i++) {
			// Clamping keeps the trace inside the area; PowerSampleHistory uses NEGATIVE_INFINITY
			// for empty slots, and this maps them to minPower.
			float p1 = clamp(powers[i]);

			float y1 = dataArea.bottom - (((p1 - minPower) / powerRange) * dataArea.height());
			// Index 0 is the most recent sample and sits at the right edge; older samples step
			// left.
			float x1 = (dataArea.right - (i * timeBinWidth));

			if (i == 0) {
				p.moveTo(x1, y1);
			} else {
				p.lineTo(x1, y1);
			}
		}

		// The glow goes first so the sharp trace is painted on top of it.
		c.drawPath(p, _paintBlur);
		c.drawPath(p, _paintSimple);

	}

	public void setMinPower(float min) {
		minPower = min;
	}

	public float getMinPower() {
		return minPower;
	}

	public void setMaxPower(float max) {
		maxPower = max;
	}

	public float getMaxPower() {
		return maxPower;
	}

};
