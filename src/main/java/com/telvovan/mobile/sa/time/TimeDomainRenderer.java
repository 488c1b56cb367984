package com.telvovan.mobile.sa.time;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.telvovan.mobile.util.DisplayDensity;

/**
 * A base renderer for showing time domain data in a small area.
 *
 */
public class TimeDomainRenderer {
	protected Paint bgPaint = null;
	protected Paint iPaint = null;
	protected Paint qPaint = null;
	protected Paint guidePaint = null;
	protected Paint axisLabelPaint = null;
	
	protected Paint iPaintSimple = null;
	protected Paint iPaintBlur = null;
	
	protected Paint qPaintSimple = null;
	protected Paint qPaintBlur = null;
	
	
	/**
	 * The value -1 means no scale has been chosen yet; draw computes one on the next call with
	 * data and keeps it for every later frame, and with all-zero samples it stays -1 and is tried
	 * again next frame.
	 */
	protected float maxDisplayValue = -1;
	protected boolean iVisible = true;
	protected boolean qVisible = true;
	
	/**
	 * Line buffers for drawIq2 hold four floats per segment (x0, y0, x1, y1), so N points need (N
	 * - 1) * 4 entries.
	 */
	protected float[] iLinesBuffer = null;
	protected float[] qLinesBuffer = null;
	
	/**
	 * Paths used by drawIq, rewound each frame instead of being reallocated.
	 */
	protected Path iPathBuffer = null;
	protected Path qPathBuffer = null;
	
	public TimeDomainRenderer() {
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(Color.BLACK);
		
		guidePaint = new Paint();
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setColor(Color.LTGRAY);
		guidePaint.setStrokeWidth(0);
		guidePaint.setAntiAlias(true);
		
		axisLabelPaint = new Paint();
		axisLabelPaint.setColor(Color.WHITE);
		axisLabelPaint.setAntiAlias(true);
		axisLabelPaint.setTextSize(DisplayDensity.scale(16f));
		axisLabelPaint.setTypeface(Typeface.MONOSPACE);
		
		// Fancy paint for rendering I/Q data
		iPaintSimple = new Paint();
		iPaintSimple.setAntiAlias(true);
		iPaintSimple.setDither(true);
		iPaintSimple.setColor(Color.argb(235, 255, 255, 255));
		iPaintSimple.setStrokeWidth(2);
		iPaintSimple.setStyle(Paint.Style.STROKE);
		iPaintSimple.setStrokeJoin(Paint.Join.ROUND);
		iPaintSimple.setStrokeCap(Paint.Cap.ROUND);
		
		iPaintBlur = new Paint();
		// Paint.set copies every setting, so only colour, width and blur are overridden below,
		// giving a wider coloured halo beneath the thin white line.
		iPaintBlur.set(iPaintSimple);	// Copy the settings of the simple paint
		iPaintBlur.setColor(Color.argb(235, 0, 200, 0));
		iPaintBlur.setStrokeWidth(4);
		iPaintBlur.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
		iPaintBlur.setAntiAlias(true);
		
		// Fancy paint for rendering I/Q data
		qPaintSimple = new Paint();
		qPaintSimple.setAntiAlias(true);
		qPaintSimple.setDither(true);
		qPaintSimple.setColor(Color.argb(235, 255, 255, 255));
		qPaintSimple.setStrokeWidth(2);
		qPaintSimple.setStyle(Paint.Style.STROKE);
		qPaintSimple.setStrokeJoin(Paint.Join.ROUND);
		qPaintSimple.setStrokeCap(Paint.Cap.ROUND);
		
		qPaintBlur = new Paint();
		qPaintBlur.set(qPaintSimple);	// Copy the settings of the simple paint
		qPaintBlur.setColor(Color.argb(255, 50, 180, 228));
		qPaintBlur.setStrokeWidth(4);
		qPaintBlur.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
		qPaintBlur.setAntiAlias(true);
	}
	
	
	
	/**
	 * The next draw with non-null data recomputes the scale from that frame's samples.
	 */
	protected void forceAutoScale() {
		maxDisplayValue = -1;
	}
	public void setIVisible(boolean visible) {
		iVisible = visible;
	}
	
	public void setQVisible(boolean visible) {
		qVisible = visible;
	}
	
	public boolean isIVisible() {
		return iVisible;
	}
	
	public boolean isQVisible() {
		return qVisible;
	}
	
	/**
	 * Draws guides, the I/Q data and axis labels into the given region.
	 * The maximum displayed value is set to 120% of the largest sample
	 * magnitude so that the lines do not touch the borders.
	 */
	public void draw(Canvas c, float x, float y, float width, float height, short[] iq) {
		// The save/restore pair keeps the clip from leaking to the caller's later drawing.
		c.save();
		RectF clip = new RectF(x, y, x + width, y + height);
		c.clipRect(clip);	// Restrict drawing to the given area
		
		// The margin is taken from both sides: a 400 px region yields a data area starting at x +
		// 20 that is 360 px wide.
		float labelMargin = 20f;
		float lx = x + labelMargin;
		float ly = y;
		float lwidth = width - labelMargin * 2;
		float lheight = height;
		
		RectF dataRegion = new RectF(lx, ly, lx + lwidth, ly + lheight);
		
		drawGuides(c, lx, ly, lwidth, lheight);
		
		if (iq != null) {
			// Determine max value for scaling (if necessary)
			if (maxDisplayValue == -1) {
				float max = findMax(iq);
				if (max > 0) {
					maxDisplayValue = max * 1.2f;		// + 20% spacing
				}
			}
			
			float heightScale = (lheight / 2) / maxDisplayValue;	// Scales the samples up or down
			drawIq(c, lx, ly, lwidth, lheight, iq, heightScale);
		}
		
		// Draw marker lines 
		c.drawRect(dataRegion, guidePaint);
		
		// Draw scale data
		if (iq != null) {
			drawLabels(c, lx, ly, lwidth, lheight, maxDisplayValue, iq);
		}
		
		c.restore();
	}
	
	protected void drawLabels(Canvas c, float x, float y, float width, float height, float maxMagnitude, short[] iq) {
		// Draw vertical axis labels
		c.drawText(Integer.toString((int)maxMagnitude), x - 0, DisplayDensity.scale(16f) + y, axisLabelPaint);
		c.drawText(Integer.toString(0), x - 0, height / 2 + y, axisLabelPaint);
		c.drawText(Integer.toString((int)-maxMagnitude), x - 0, y + height - DisplayDensity.scale(10f), axisLabelPaint);
		
		// Draw horizontal axis labels
		float indexScale = getIndexScale(width, iq);
		float xShift = getXShift();
		// Six equal columns; each label converts its pixel offset back to a sample index. Example:
		// width 360 with 2000 shorts gives indexScale 0.36, inc 60 and labels 0, 167, 333 and so
		// on.
		float inc = width / 6.0f;
		int lineIndex = 0;
		for (float x1 = 0; x1 < width; x1 += inc, lineIndex++) {
			int i = Math.round(x1 / indexScale - xShift);
			c.drawText(Integer.toString(i), x + x1 - DisplayDensity.scale(14f), y + height - DisplayDensity.scale(2f), axisLabelPaint);
			c.drawLine(x + x1, y, x + x1, y + height, guidePaint);
		}
	}
	
	protected float findMax(short[] iq) {
		// Reads iq[0] directly, so an empty array throws ArrayIndexOutOfBoundsException.
		float max = Math.abs((float)iq[0]);
		for ( int i = 1; i < iq.length; i++ ) {
			max = Math.max(max, Math.abs((float)iq[i]));
		}
		return max;
	}
	
	protected float getIndexScale(float width, short[] iq) {
		// Integer division turns the short count into a sample-pair count, and the result is
		// pixels per pair; 2000 shorts across 360 px gives 0.36.
		float indexScale = width / (iq.length / 2);
		return indexScale;
	}
	
	protected float getXShift() {
		// The base class applies no horizontal offset; subclasses can override this, and it is
		// added to each sample index before scaling.
		return 0;
	}
	
	/**
	 * Draws the I/Q data as line segments.
	 * @param width this is what scales the X direction
	 * @param height this is what scales the Y direction
	 * @param iq the array pair of shorts representing the data
	 * @param yScale scaling factor applied to the sample values
	 */
	public void drawIq2(Canvas c, float x, float y, float width, float height, short[] iq, float yScale) {
		c.save();
		
		c.translate(x, y);
		float xRange = width / 2;
		float yRange = height / 2;
		c.translate(0, yRange);
		float scale = yScale;
		
		float xShift = getXShift();
		float indexScale = getIndexScale(width, iq);
		
		// Unlike drawIq, yScale is not negated here, so positive samples are placed below the
		// centre line.
		int totalPoints = iq.length / 2;
		
		if (iVisible) {
			// The buffer is reallocated only when the point count changes.
			if (iLinesBuffer == null) {
				iLinesBuffer = new float[(totalPoints - 1) * 4];
			} else if (iLinesBuffer.length != (totalPoints - 1) * 4) {
				iLinesBuffer = new float[(totalPoints - 1) * 4];
			}
	
			for ( int i = 0; i < iq.length / 2 - 1; i++ ) {
				iLinesBuffer[i * 4 + 0] = (i + xShift) * indexScale;
				iLinesBuffer[i * 4 + 1] = (float)iq[i * 2 + 0] * scale;
				iLinesBuffer[i * 4 + 2] = (i + 1 + xShift) * indexScale;
				iLinesBuffer[i * 4 + 3] = (float)iq[(i + 1) * 2 + 0] * scale;
			}
			// The blurred stroke goes first so the sharp line is drawn over it.
			c.drawLines(iLinesBuffer, iPaintBlur);
			c.drawLines(iLinesBuffer, iPaintSimple);
		}
		
		if (qVisible) {
			if (qLinesBuffer == null) {
				qLinesBuffer = new float[(totalPoints - 1) * 4];
			} else if (qLinesBuffer.length != (totalPoints - 1) * 4) {
				qLinesBuffer = new float[(totalPoints - 1) * 4];
			}
	
			for ( int i = 0; i < iq.length / 2 - 1; i++ ) {
				qLinesBuffer[i * 4 + 0] = (i + xShift) * indexScale;
				// Q values come from the odd indices.
				qLinesBuffer[i * 4 + 1] = (float)iq[i * 2 + 1] * scale;
				qLinesBuffer[i * 4 + 2] = (i + 1 + xShift) * indexScale;
				qLinesBuffer[i * 4 + 3] = (float)iq[(i + 1) * 2 + 1] * scale;
			}
			c.drawLines(qLinesBuffer, qPaintBlur);
			c.drawLines(qLinesBuffer, qPaintSimple);
		}
		
		c.restore();
	}
	
	public void drawIq(Canvas c, float x, float y, float width, float height, short[] iq, float yScale) {
		c.save();
		
		c.translate(x, y);
		float xRange = width / 2;
		float yRange = height / 2;
		// Moving the origin to the vertical centre puts a zero sample in the middle of the region.
		c.translate(0, yRange);
		
		// Negated because canvas y grows downward, so positive values plot upward.
		float scale = -yScale;
		
		float xShift = getXShift();
		
		// Both paths are built whatever the visibility flags say; the flags only decide which
		// paths get stroked.
		if (iPathBuffer == null) {
			iPathBuffer = new Path();
		} else {
			iPathBuffer.rewind();
		}
		
		if (qPathBuffer == null) {
			qPathBuffer = new Path();
		} else {
			qPathBuffer.rewind();
		}
		
		iPathBuffer.moveTo(xShift, iq[0] * scale);
		qPathBuffer.moveTo(xShift, iq[1] * scale);
		
		float indexScale = getIndexScale(width, iq);
		
		for ( int i = 1; i < iq.length / 2; i++ ) {
			iPathBuffer.lineTo((i + xShift) * indexScale, iq[i * 2 + 0] * scale);
			qPathBuffer.lineTo((i + xShift) * indexScale, iq[i * 2 + 1] * scale);
		}
		if (iVisible) {
			c.drawPath(iPathBuffer, iPaintBlur);
			c.drawPath(iPathBuffer, iPaintSimple);
		}
		
		if (qVisible) {
			c.drawPath(qPathBuffer, qPaintBlur);
			c.drawPath(qPathBuffer, qPaintSimple);
		}
		
		c.restore();
	}
	
	protected void drawGuides(Canvas c, float x, float y, float width, float height) {
		c.save();
		
		c.translate(x, y);
		
		// Render guides
		for (float y1 = 0; y1 < height; y1 += height / 6.0f) {
			c.drawLine(0, y1, width - 1, y1, guidePaint);
		}
		
		c.restore();
	}
	
	protected void applyYScale(float yScale) {
	}
	
	protected void applyXScale(float xScale) {
	}
	
	
}
