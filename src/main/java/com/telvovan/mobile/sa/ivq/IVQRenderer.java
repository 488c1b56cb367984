/*
 * Draws an I/Q constellation plot on a Canvas: a grid of guide lines, a border, axis labels and
 * the samples, either joined as a glowing path or drawn as separate points. draw is the entry
 * point; it clips to the given box, draws the guides and border inside a 15-pixel margin, derives
 * a pixels-per-unit scale, then calls drawLabels and drawIq. maxDisplayValue is kept between
 * draws: it is set from the first block with nonzero magnitude and stays fixed until applyScale
 * changes it or forceAutoScale resets it to -1.
 */
package com.telvovan.mobile.sa.ivq;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.FloatMath;

import com.telvovan.mobile.util.DisplayDensity;

public class IVQRenderer {
  protected Paint bgPaint = null;
  protected Paint dataPaint = null;
  protected Paint dotPaint = null;
  protected Paint guidePaint = null;
  protected Paint axisLabelPaint = null;
  protected boolean connectTheDots = true;
  /**
   * Largest magnitude shown from the centre to the edge of the shorter side; -1 means it is taken
   * from the next block with nonzero magnitude.
   */
  protected float maxDisplayValue = -1;

  protected Paint _paintSimple = null;
  protected Paint _paintBlur = null;
  protected Paint _paintDotSimple = null;
  protected Paint _paintDotBlur = null;

  /**
   * Created on first use in drawIq and rewound for each later frame, so one Path is reused for
   * every frame.
   */
  protected Path connectTheDotsPath = null;

  public IVQRenderer() {
    this.bgPaint = new Paint();
    this.bgPaint.setStyle(Paint.Style.FILL);
    this.bgPaint.setColor(0xFF000000);
    this.dataPaint = new Paint();
    this.dataPaint.setStyle(Paint.Style.STROKE);
    this.dataPaint.setColor(Color.rgb(0, 153, 0));
    this.dataPaint.setStrokeWidth(1);
    this.dataPaint.setAntiAlias(false);
    this.dotPaint = new Paint();
    this.dotPaint.setStyle(Paint.Style.STROKE);
    this.dotPaint.setColor(Color.rgb(0, 153, 0));
    this.dotPaint.setStrokeWidth(3);
    this.dotPaint.setAntiAlias(true);
    this.guidePaint = new Paint();
    this.guidePaint.setStyle(Paint.Style.STROKE);
    this.guidePaint.setColor(Color.LTGRAY);
    this.guidePaint.setStrokeWidth(0);
    this.guidePaint.setAntiAlias(true);
    this.axisLabelPaint = new Paint();
    this.axisLabelPaint.setColor(Color.WHITE);
    this.axisLabelPaint.setAntiAlias(true);
    this.axisLabelPaint.setTextSize(DisplayDensity.scale(16.0f));
    this.axisLabelPaint.setTypeface(Typeface.MONOSPACE);

    _paintSimple = new Paint();
    _paintSimple.setAntiAlias(true);
    _paintSimple.setDither(true);
    _paintSimple.setColor(Color.argb(235, 255, 255, 255));
    _paintSimple.setStrokeWidth(2);
    _paintSimple.setStyle(Paint.Style.STROKE);
    _paintSimple.setStrokeJoin(Paint.Join.ROUND);
    _paintSimple.setStrokeCap(Paint.Cap.ROUND);
    
    _paintBlur = new Paint();
    // Copies every setting of _paintSimple, so the blur paint keeps the round joins and caps and
    // overrides only colour, width and the blur mask.
    _paintBlur.set(_paintSimple);
    _paintBlur.setColor(Color.argb(235, 0, 200, 0));
    _paintBlur.setStrokeWidth(4);
    _paintBlur.setMaskFilter(
      new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
    _paintBlur.setAntiAlias(true);
    
    _paintDotSimple = new Paint();
    _paintDotSimple.setAntiAlias(true);
    _paintDotSimple.setDither(true);
    _paintDotSimple.setColor(Color.argb(235, 255, 255, 255));
    _paintDotSimple.setStrokeWidth(2);
    _paintDotSimple.setStyle(Paint.Style.STROKE);
    _paintDotSimple.setStrokeJoin(Paint.Join.ROUND);
    _paintDotSimple.setStrokeCap(Paint.Cap.ROUND);
    
    _paintDotBlur = new Paint();
    // Also copies _paintSimple, not _paintDotSimple, before widening the stroke and adding a
    // larger blur.
    _paintDotBlur.set(_paintSimple);
    _paintDotBlur.setColor(Color.argb(235, 0, 200, 0));
    _paintDotBlur.setStrokeWidth(6);
    _paintDotBlur.setMaskFilter(
      new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
  }

  protected void setConnectTheDots(boolean b) {
    connectTheDots = b;
  }

  public boolean isConnectTheDots() {
    return connectTheDots;
  }

  /**
   * Dividing makes a zoom-in smaller than the value that maps to the edge, so samples are drawn
   * further from the centre; for example 600 with a scale of 1.5 becomes 400. Nothing changes
   * while auto-scale is pending.
   */
  public void applyScale(float scale) {
    // Increasing the size of the blob should have the effect of decreasing the 
    // max display value.
    if (maxDisplayValue != -1) {
      maxDisplayValue = maxDisplayValue / scale;
    }
  }

  public void draw(Canvas c, float x, float y, float width, float height, short[] iq) {
    c.save();
    RectF clip = new RectF(x, y, x + width, y + height);
    c.clipRect(clip);

    float margin = 15;
    float x1 = x + margin;
    float y1 = y + margin;
    float adjustedWidth = width - 2*margin;
    float adjustedHeight = height - 2*margin;

    drawGuides(c, x1, y1, adjustedWidth, adjustedHeight);
    c.drawRect(new RectF(x1, y1, (x1 + adjustedWidth), (y1 + adjustedHeight)), this.guidePaint);

    if (iq != null) {
      if (this.maxDisplayValue == -1) {
        // The 1.2 factor leaves headroom, so a block whose peak magnitude is 500 gets a limit of
        // 600 and its largest sample lands short of the edge.
        float max = findMax(iq) * 1.2f;
        if (max <= 0) {
          // A block with no magnitude leaves auto-scale pending for the next draw.
          c.restore();
          return;
        }
        this.maxDisplayValue = max;
      }
      float dim = Math.min(width, height);
      // Uses the full box, not the margin-reduced one. With a 300x400 box and a limit of 600, dim
      // is 300 and scale is 150/600 = 0.25 pixels per unit.
      float scale = (0.5f * dim) / this.maxDisplayValue;

      float xDisplayValue = this.maxDisplayValue;
      float yDisplayValue = this.maxDisplayValue;
      // The longer axis reaches further out at the same scale, so its label is stretched by the
      // aspect ratio; in the 300x400 example the Y label becomes 600*400/300 = 800.
      if (width < height) {
        yDisplayValue *= height / width;
      } else {
        xDisplayValue *= width / height;
      }
      drawLabels(c, x, y, width, height, xDisplayValue, yDisplayValue);

      c.save();
      c.clipRect(new RectF(x1, y1, (x1 + adjustedWidth), (y1 + adjustedHeight)));
      drawIq(c, x1, y1, adjustedWidth, adjustedHeight, iq, scale);
      c.restore();
    }
    c.restore();
  }

  protected void forceAutoScale() {
    this.maxDisplayValue = -1;
  }

  /**
   * Places labels along the bottom edge (-maxX, 0, maxX) and the left edge (-maxY just above the
   * bottom, 0 at mid-height, maxY near the top). The int casts truncate fractions.
   */
  protected void drawLabels(Canvas c, float x, float y, float width, float height, float maxX, float maxY) {
    y = (y+height) - 0;
    c.drawText(Integer.toString((int)-maxY), x - DisplayDensity.scale(4.0f), y - DisplayDensity.scale(20.0f), axisLabelPaint);
    c.drawText(Integer.toString((int)-maxX), x+DisplayDensity.scale(10.0f), y, axisLabelPaint);
    c.drawText(Integer.toString(0), x + (width/2) - DisplayDensity.scale(4.0f), y, axisLabelPaint);
    c.drawText(Integer.toString((int)maxX), x + width - DisplayDensity.scale(40.0f), y, axisLabelPaint);


    x = x - 0;
    c.drawText(Integer.toString((int)maxY), x, y - height + DisplayDensity.scale(25.0f), axisLabelPaint);
    c.drawText(Integer.toString(0), x, y - (height/2), axisLabelPaint);
  }

  /**
   * Finds the largest magnitude for this chunk of IQ data.
   */
  protected float findMax(short[] iq) {
    // Treats the array as I,Q pairs, so it needs at least two elements; an odd trailing element is
    // ignored.
    float max = FloatMath.sqrt((iq[0]*iq[0])+(iq[1]*iq[1]));
    for (int i = 1; i < iq.length/2; i++) {
      max = Math.max(max, FloatMath.sqrt((iq[i*2+0]*iq[i*2+0])+(iq[i*2+1]*iq[i*2+1])));
    }
    return max;
  }

  /**
   * Returns the number of pixels per unit of magnitude needed to display for
   * the given size of a canvas and input data.
   */
  protected float determineScale(float width, float height, short[] iq) {
    float dim = Math.min(width, height);
    float max = findMax(iq);
    float scale = (0.5f * dim) / max;
    return scale;
  }

  /**
   * Gets the scaling factor.
   */
  protected float getScale(float width, float height, short[] iq) {
    return determineScale(width, height, iq);
  }

  public void drawIq(Canvas c, float x, float y, float width, float height, short[] iq, float scale) {
    c.save();
    c.translate(x, y);
    float centerX = width/2;
    float centerY = height/2;
    // The origin is now the box centre, so sample (0,0) lands in the middle and positive Q points
    // up the screen.
    c.translate(centerX, centerY);

    if (connectTheDots) {
      if (connectTheDotsPath == null) {
        connectTheDotsPath = new Path();
        System.out.println("Created a new connectTheDotsPath.");
      } else {
        connectTheDotsPath.rewind();
      }
      // Q is negated because canvas Y grows downward, so positive Q is drawn above the centre.
      connectTheDotsPath.moveTo((iq[0])*scale,-(iq[1])*scale);
      for (int i = 1; i < iq.length/2; i++) {
        connectTheDotsPath.lineTo((iq[i*2+0])*scale,-(iq[i*2+1])*scale);
      }
      // The wide green blurred stroke goes down first and the thin white stroke over it, giving a
      // bright line with a glow.
      c.drawPath(connectTheDotsPath, _paintBlur);
      c.drawPath(connectTheDotsPath, _paintSimple);
    } else {
      // Point mode draws only the thin white dot paint, without a blur layer.
      for (int i = 0; i < iq.length/2; i++) {
        c.drawPoint((iq[i*2+0])*scale,-(iq[i*2+1])*scale, _paintDotSimple);
      }
    }
    c.restore();
  }

  protected void drawGuides(Canvas c, float x, float y, float width, float height) {
    c.save();
    c.translate(x, y);
    // Steps by a sixth of the width, starting at the left edge; the right edge is covered by the
    // border rectangle drawn in draw.
    for (float x1 = 0; x1 < width; x1+=width/6) {
      // -1 means it's the absolute last pixel.
      c.drawLine(x1, 0, x1, height - 1, guidePaint);
    }
    for (float y1 = 0; y1 < height; y1+=height/6) {
      // -1 means it's the absolute last pixel.
      c.drawLine(0, y1, width - 1, y1, guidePaint);
    }
    c.restore();
  }
}
