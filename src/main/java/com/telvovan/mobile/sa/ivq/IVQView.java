/*
 * Hosts an IVQRenderer in a View and feeds it I/Q blocks that arrive through the IQHandler
 * methods. Each new array is stored and a redraw is requested; draw fills a gradient background
 * and passes the whole view to the renderer. Touch input goes first to a GestureDetector (a double
 * tap toggles the line or point mode, a long press resets auto-scale), then to processTouchEvent,
 * which turns a two-finger pinch into applyScale calls and tracks one-finger drags through the
 * shift hooks.
 */
package com.telvovan.mobile.sa.ivq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;

public class IVQView extends View implements IQHandler {

  protected Paint bgPaint = null;
  protected Paint outlinePaint = null;

  protected IVQRenderer dataRenderer = null;

  protected short[] iq = null;

  protected GestureDetector gestureDetector = null;
  
  protected View.OnTouchListener gestureListener = null;

  protected Vibrator vibrator = null;

  public IVQView(Context context) {
    super(context);
    initView();
  }

  public IVQView(Context context, AttributeSet aSet) {
    super(context, aSet);
    initView();
  }

  public IVQView(Context context, AttributeSet aSet, int defStyle) {
    super(context, aSet, defStyle);
    initView();
  }

  protected void initView() {
    super.setBackgroundColor(Color.BLACK);
    super.setFocusableInTouchMode(true);
    this.dataRenderer = new IVQRenderer();
    this.bgPaint = new Paint();
    this.bgPaint.setColor(Color.BLACK);
    this.bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // The gradient is centred at the view's top-left corner with a 300-pixel radius; CLAMP keeps
    // the darker end colour beyond that radius.
    this.bgPaint.setShader(new RadialGradient(0f, 0f, 300f,
      Color.parseColor("#565656"),
      Color.parseColor("#181818"),
      Shader.TileMode.CLAMP));
    this.outlinePaint = new Paint();
    this.outlinePaint.setColor(Color.LTGRAY);
    this.outlinePaint.setStyle(Paint.Style.STROKE);
    this.gestureDetector = new GestureDetector(new MyGestureDetector());
    // Vibration is used only to confirm the long-press reset.
    this.vibrator = (Vibrator)this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
  }

  public void applyScale(float scale) {
    this.dataRenderer.applyScale(scale);
  }

  public boolean addXShift(float xShift) {
    return false;
  }

  public boolean addYShift(float yShift) {
    return false;
  }

  /**
   * Paints the full-view background before the renderer, which draws its grid and samples over it.
   */
  @Override
  public void draw(Canvas c) {
    c.drawRect(new Rect(0,0,getWidth()-0,getHeight()-0), this.bgPaint);
    this.dataRenderer.draw(c, 0, 0, getWidth(), getHeight(), this.iq);
  }

  @Override
  public void setIq(short[] iq) {
    this.iq = iq;
    // postInvalidate can be called from a non-UI thread, so blocks may be delivered from a worker
    // thread.
    postInvalidate();
  }

  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      dataRenderer.setConnectTheDots(!dataRenderer.isConnectTheDots());
      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      dataRenderer.forceAutoScale();
      // Vibrates for 100 ms.
      vibrator.vibrate(100L);
    }
  }

  @Override
  public void handleIqEnded() {
  }

  @Override
  public void setConfiguration(long frequency, long sampleRate) {
  }

  /**
   * Pinch state: whether a pinch is active, where the two pointers started, and the distance at
   * the last applied scale step.
   */
  boolean inScale = false;
  float firstX1 = 0;
  float firstY1 = 0;
  float firstX2 = 0;
  float firstY2 = 0;
  float firstDist = 0;

  /**
   * Drag state: whether the gesture began in a side margin, the last recorded drag point, and
   * whether a drag is in progress.
   */
  boolean possibleSwipe = false;
  float lastX = 0;
  float lastY = 0;
  boolean inDrag = false;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    try {
      // Gesture detector matches take priority; otherwise the event still falls through to the
      // pinch and drag tracking.
      if (gestureDetector.onTouchEvent(event))
        return true;
      if (processTouchEvent(event)) {
        return true;
      }
      // Returning true in every case keeps the view receiving the rest of the gesture.
      return true;
    } finally {
      // Runs on every path, so a scale change from a pinch is redrawn right away.
      postInvalidate();
    }
  }
  
  public boolean processTouchEvent(MotionEvent action) {
    if (action.getAction() == MotionEvent.ACTION_UP) {
      inScale = false;
      inDrag = false;
      possibleSwipe = false;
    } else {
      float sideMargins = (getWidth()*0.1f);
      if (action.getAction() == MotionEvent.ACTION_DOWN && !possibleSwipe) {
        float x0 = action.getX();
        // A touch that lands within 10% of the width from either side is marked as a possible
        // swipe, and then no X shift is applied while it moves.
        possibleSwipe = (x0 < sideMargins) ||
        (x0 > (getWidth()-sideMargins));
      }
      if (action.getPointerCount() == 2) {
        // The first two-pointer event without history starts the pinch; events after it scale by
        // the ratio of their distance to the previous one.
        if (action.getHistorySize() == 0 && !inScale) {
          inScale = true;
          firstX1 = action.getX(0);
          firstY1 = action.getY(0);
          firstX2 = action.getX(1);
          firstY2 = action.getY(1);
          firstDist = distance(firstX1, firstY1, firstX2, firstY2);
        } else if (inScale) {
          float newDist = distance(action.getX(0),action.getY(0),action.getX(1),action.getY(1));
          float scale = (newDist)/firstDist;
          applyScale(scale);
          // Resetting the base makes each step incremental: 100 to 120 pixels applies 1.2, then
          // 120 to 132 applies 1.1.
          firstDist = newDist;
        }
      } else if (action.getPointerCount() == 1 && action.getAction() == MotionEvent.ACTION_MOVE) {
        if (!inScale) {
          // Without an active drag, a move that carries history is shifted from its oldest
          // historical point to the current point.
          if (!inDrag && action.getHistorySize() > 0) {
            
            float x0 = action.getHistoricalX(0);
            float y0 = action.getHistoricalY(0);
            float x1 = action.getX();
            float y1 = action.getY();
            float ydelta = (y1 - y0);
            float xdelta = (x1 - x0);
            addYShift(ydelta);
            if (!possibleSwipe) {
              addXShift(xdelta);
            }
          } else {
            if (!inDrag) {
              inDrag = true;
              if (action.getHistorySize() > 0) {
                lastX = action.getHistoricalX(0);
                lastY = action.getHistoricalY(0);
              } else {
                lastX = action.getX();
                lastY = action.getY();
              }
            } else if (inDrag) {
              float x0 = lastX;
              float y0 = lastY;
              float x1 = action.getX();
              float y1 = action.getY();
              float ydelta = (y1 - y0);
              float xdelta = (x1 - x0);
              // Clearing inDrag means the next move starts a fresh drag from its own position,
              // unless the gesture began at an edge. In that case the drag continues and only
              // lastY is moved forward.
              inDrag = false;
              addYShift(ydelta);
              if (!possibleSwipe) {
                addXShift(xdelta);
              } else {
                inDrag = true;
                lastY = y1;
              }
            }
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Straight-line distance between two points.
   */
  public static float distance(float x0, float y0, float x1, float y1) {
    float dx = x1 - x0;
    float dy = y1 - y0;
    return (float)Math.sqrt(dx*dx + dy*dy);
  }

  @Override
  public void setIq(IQBlock iq) {
    // Unwraps the block and reuses the array path, so both entry points store the data and redraw
    // the same way.
    setIq(iq.getIq());
  }
}
