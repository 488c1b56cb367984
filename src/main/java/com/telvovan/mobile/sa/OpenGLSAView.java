/*
 * Wraps a continuously rendering GLSurfaceView whose renderer is a BasicSAViewRenderer, and
 * forwards spectra, the controller provider and pause or resume to it. onTouchEvent turns gestures
 * into renderer changes. A two-finger pinch scales the period and the display, and a one-finger
 * drag shifts the trace, with horizontal shifts refused for touches that began near the side
 * edges. The host must call onResume and onPause from its own lifecycle so the GL thread follows
 * it.
 */
package com.telvovan.mobile.sa;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telvovan.tech.rf.FFTHandler;

public class OpenGLSAView extends FrameLayout implements FFTHandler {
    protected BasicSAViewRenderer saView = null;
    protected DataControllerProvider controllerProvider = null;
    private GLSurfaceView mGLSurfaceView;

    public OpenGLSAView(Context context) {
        super(context);
        initView();
    }

    public OpenGLSAView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OpenGLSAView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    protected void initView() {
        addView(initOpenGL());
    }

    public void setControllerProvider(DataControllerProvider provider) {
        this.controllerProvider = provider;
        if(saView != null)
            saView.setControllerProvider(provider);
    }

    protected View initOpenGL() {
        mGLSurfaceView = new GLSurfaceView(getContext());
        // Passing false requests a config without a depth buffer.
        mGLSurfaceView.setEGLConfigChooser ( false );
        saView = new BasicSAViewRenderer(this.getContext());
        mGLSurfaceView.setRenderer(saView);

        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        return mGLSurfaceView;
    }

    /**
     * Pinch state: positions and finger spacing captured at the start of a two-finger gesture;
     * firstDist then tracks the spacing of the previous event.
     */
    boolean inScale = false;
    float firstX1 = 0;
    float firstY1 = 0;
    float firstX2 = 0;
    float firstY2 = 0;
    float firstDist = 0;

    /**
     * Drag state: possibleSwipe marks a gesture that began in an edge margin, and lastX and lastY
     * hold the anchor of a drag started with no history.
     */
    boolean possibleSwipe = false;
    float lastX = 0;
    float lastY = 0;
    boolean inDrag = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting the finger ends any pinch, drag or edge-swipe state.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            inScale = false;
            inDrag = false;
            possibleSwipe = false;
        } else {
            // Touches starting near the side edges may be swipes, so horizontal drag is suppressed
            float sideMargins = getWidth() * 0.1f;
            if(event.getAction() == MotionEvent.ACTION_DOWN && !possibleSwipe) {
                float x0 = event.getX();
                possibleSwipe = x0 < sideMargins || x0 > getWidth() - sideMargins;
            }

            if (event.getPointerCount() == 2) {
                // A pinch starts on the first two-finger event that carries no batched history.
                if (event.getHistorySize() == 0 && !inScale) {
                    inScale = true;

                    firstX1 = event.getX(0);
                    firstY1 = event.getY(0);
                    firstX2 = event.getX(1);
                    firstY2 = event.getY(1);
                    firstDist = distance(firstX1, firstY1, firstX2, firstY2);
                } else if (inScale) {
                    float newDist = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));

                    float scale = 0;

                    // The scale is the ratio to the previous event's spacing, so each step is
                    // incremental: spacing going from 200 to 220 gives 1.1 and multiplies the
                    // period by 1.1. A zero starting spacing leaves the scale at 0.
                    if (firstDist != 0) {
                        scale = newDist / firstDist;
                    }
                    System.out.println("Scale: " + scale);
                    saView.setPeriod(saView.getPeriod() * scale);
                    saView.applyScale(scale);

                    // Stored so the next event's ratio is relative to this one.
                    firstDist = newDist;
                }
            } else if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_MOVE){
                // One-finger moves are ignored while a pinch is still flagged, until ACTION_UP
                // clears it.
                if (inScale)
                    return false;

                float x0, y0;
                float x1, y1;
                float ydelta, xdelta;
                // With batched history, the shift is the distance from the oldest batched point to
                // the current one.
                if (!inDrag && event.getHistorySize() > 0) {
                    x0 = event.getHistoricalX(0);
                    y0 = event.getHistoricalY(0);
                    x1 = event.getX();
                    y1 = event.getY();
                    ydelta = y1 - y0;
                    System.out.println(y0 + " - " + y1 + " = " + ydelta);
                    xdelta = x1 - x0;

                    saView.addYShift(ydelta);
                    if(!possibleSwipe)
                        saView.addXShift(xdelta);
                    else
                        System.out.println("Drag Denied!!! - Condition 1");

                } else if (!inDrag) {
                    // With no history yet, this records an anchor and waits for the next move to
                    // apply a shift.
                    inDrag = true;
                    if (event.getHistorySize() > 0) {
                        lastX = event.getHistoricalX(0);
                        lastY = event.getHistoricalY(0);
                    } else {
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                } else if(inDrag) {
                    // Applies the shift from the anchor and leaves drag mode, so later moves with
                    // history take the first branch.
                    x0 = lastX;
                    y0 = lastY;
                    x1 = event.getX();
                    y1 = event.getY();
                    ydelta = y1 - y0;
                    System.out.println(y0 + " - " + y1 + " = " + ydelta);
                    xdelta = x1 - x0;
                    inDrag = false;

                    saView.addYShift(ydelta);
                    if(!possibleSwipe)
                        saView.addXShift(xdelta);
                    else {
                        System.out.println("Drag Denied!!! - Condition 2");
                        // Near an edge the drag stays armed and only lastY advances, so vertical
                        // shifts keep tracking from the current point while lastX stays at the
                        // anchor.
                        inDrag = true;
                        lastY = y1;
                    }
                }
            }
        }
        return false;
    }

    public static float distance(float x0, float y0, float x1, float y1) {
        float x = x1 - x0;
        float y = y1 - y0;
        return (float) Math.sqrt(x*x + y*y);
    }


    protected void onResume() {
        if(mGLSurfaceView != null)
            mGLSurfaceView.onResume();
        if(saView != null)
            saView.onResume();
    }

    protected void onPause() {
        if(mGLSurfaceView != null)
            mGLSurfaceView.onPause();
        if(saView != null)
            saView.onPause();
    }
    @Override
    public void handleFft(long center, long sampleRate, float[] fft) {
        if(saView != null)
            saView.handleFft(center, sampleRate, fft);
    }
}
