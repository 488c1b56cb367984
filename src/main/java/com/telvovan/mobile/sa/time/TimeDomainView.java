package com.telvovan.mobile.sa.time;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This view shows the current time domain data on the screen.
 */
public class TimeDomainView extends View implements IQHandler {
	protected Paint bgPaint = null;
	protected Paint outlinePaint = null;
	
	// Objects responsible for holding the drawing state and actually drawing data on the screen
	protected TimeDomainRenderer dataRenderer = null;
	
	protected short[] iq = null;
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	protected ReentrantLock drawLock = new ReentrantLock();
	protected boolean showI = true;
	protected boolean showQ = true;
	
	// Gesture Detection
	protected GestureDetector gestureDetector = null;
	protected OnTouchListener gestureListener = null;
	
	protected Vibrator vibrator = null;
	
	protected Bitmap cachedCanvas = null;
	
	protected float scaleX = 1.0f;
	protected float scaleY = 1.0f;
	
	// Stuff for gesture detection
	boolean inScale = false;
	float firstX1 = 0;
	float firstY1 = 0;
	float firstX2 = 0;
	float firstY2 = 0;
	float firstxDist = 0;
	float firstyDist = 0;
	boolean possibleSwipe = false;
	
	float lastX = 0;
	float lastY = 0;
	boolean inDrag = false;
	
	public TimeDomainView(Context context) {
		super(context);
		initView();
	}

	public TimeDomainView(Context context, AttributeSet aSet) {
		super(context, aSet);
		initView();
	}

	public TimeDomainView(Context context, AttributeSet aSet, int defaultStyle) {
		super(context, aSet, defaultStyle);
		initView();
	}

	protected void initView() {
		super.setFocusableInTouchMode(true);
		
		dataRenderer = new TimeDomainRenderer();
		
		bgPaint = new Paint();
		bgPaint.setColor(Color.BLACK);
		bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Gradient is centered on the top-left corner and clamps to the outer color beyond 300 px.
		bgPaint.setShader(new RadialGradient(0, 0, 300, Color.parseColor("#565656"), Color.parseColor("#181818"), Shader.TileMode.CLAMP));
		
		outlinePaint = new Paint();
		outlinePaint.setColor(Color.LTGRAY);
		outlinePaint.setStyle(Paint.Style.STROKE);
		
		gestureDetector = new GestureDetector(new MyGestureDetector());
		
		vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}
		
	@Override
	public void draw(Canvas c) {
		// Overrides draw() without calling super, so drawTimeDomain paints everything, background
		// included.
		drawTimeDomain(c);
	}
	
	/**
	 * Draws the background and lets the renderer draw the time domain data
	 * into the view area, scaled by the current X and Y scale factors.
	 * @param c
	 */
	public void drawTimeDomain(Canvas c) {
		c.drawRect(new Rect(0 + 0, 0+0, 0+getWidth(), 0+getHeight()), bgPaint);
		
		float margin = 5;
		float width = getWidth() - margin * 2;
		float height = getHeight() - margin * 2;
		// Zooming grows the data region around the center. Example: width 400 and scaleX 2 give
		// sWidth 800 and mx margin - 200, so 200 px spill past each side and are clipped.
		float sWidth = width * scaleX;
		float mx = margin + (width - sWidth) / 2;
		float sHeight = height * scaleY;
		float my = margin + (height - sHeight) / 2;
		
		dataRenderer.draw(c, mx, my, sWidth, sHeight, iq);
	}
	
	public void setIq(short[] iq) {
		this.iq = iq;
		
		// postInvalidate is used so this may be called from a non-UI thread. The array is kept by
		// reference, so later changes to it appear on the next redraw.
		postInvalidate();
	}
	
	public void setIq(IQBlock iqBlock) {
		setIq(iqBlock.getIq());
	}
	
	public void handleIqEnded() {
	}
	
	
	public void setConfiguration(long centerFrequency, long sampleRate) {
	}

	protected void addXShift(float xshift) {
		
	}
	
	protected void addYShift(float yshift) {
		
	}
	
	protected void applyXScale(float xscale) {
		// A zero factor is ignored so the scale cannot collapse to 0. X zoom never drops below 1,
		// so the plot always spans at least the view width.
		if (xscale != 0) {
			scaleX *= xscale;
			if (scaleX < 1.0f) {
				scaleX = 1.0f;
			}
		}
	}
	
	protected void applyYScale(float yscale) {
		if (yscale != 0) {
			scaleY *= yscale;
		}
	}
	
	// Handle gesture recognition for some basic moves and taps
	public boolean onTouchEvent(MotionEvent event){
		try {
			if (this.gestureDetector.onTouchEvent(event)) {
				
			} else if (processTouchEvent(event)) {
				
			}
			// Every touch is consumed, and the finally block redraws after each one.
			return true;
		} finally {
			postInvalidate();
		}
		
	}
	
	public boolean processTouchEvent(MotionEvent ev) {
		boolean handled = false;
		
		return handled;
	}
	
	public static float distance(float x0, float y0, float x1, float y1) {
		float dx = x1 - x0;
		float dy = y1 - y0;
		return (float)Math.sqrt(dx * dx + dy * dy);
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Cycle through I/Q, I only and Q only
			if (dataRenderer.isIVisible() && dataRenderer.isQVisible()) {
				dataRenderer.setQVisible(false);
			}
				
			// I only
			else if (dataRenderer.isIVisible()) {
				dataRenderer.setQVisible(true);
				dataRenderer.setIVisible(false);
			} else {
				dataRenderer.setQVisible(true);
				dataRenderer.setIVisible(true);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// The scale is recomputed from the data at the next draw; the short vibration confirms
			// the reset.
			dataRenderer.forceAutoScale();
			vibrator.vibrate(100);
		}
		
	}
}
