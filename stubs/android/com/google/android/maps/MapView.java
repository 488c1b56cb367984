// Stand-in for Google Maps v1 (com.google.android.maps.MapView), which no registry serves: a ViewGroup holding a
// centre and a zoom level (1..19, the deepest being the one the imagery overlay draws). It has no base map of its
// own (Google's tile service can't be had): it paints a plain background and then its overlays, each twice per
// frame (shadow pass, then normal pass) as Maps v1 does.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
    static final int MAX_ZOOM = 19;

    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private volatile GeoPoint center = new GeoPoint(0, 0);
    private volatile int zoomLevel = 1;
    private boolean satellite = false;

    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
        // this stand-in shows no zoom buttons
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return new Projection(center, zoomLevel, getWidth(), getHeight());
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        center = point;
        postInvalidate();
    }

    void setZoom(int zoom) {
        zoomLevel = zoom;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.DKGRAY : Color.LTGRAY);
        long when = getDrawingTime();
        for (Overlay o : overlays)
            o.draw(canvas, this, true, when);
        for (Overlay o : overlays)
            o.draw(canvas, this, false, when);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, r - l, b - t);
    }
}
