/*
 * Draws the recorded power samples as colored quadrilateral cells on the WorldWind overlay canvas.
 * addSample keeps the strongest power per GeoKey in a sorted map, clear empties it, and render
 * walks the map on each call, turning each key's cell corners into screen points through the base
 * class's lonToX and latToY. All three hold one lock, so samples added on the measurement side
 * never change the map while render iterates it.
 */
package com.telvovan.mobile.sa.map.worldwind;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.telvovan.mobile.sa.map.PowerLocationSample;
import com.telvovan.worldwind.overlay.WorldWindOverlay;
import com.google.android.maps.GeoPoint;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Sector;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class PowerTrailWWOverlay extends WorldWindOverlay {
    // Visible boolean
    protected boolean          visible           = true;
    
    protected float                   minPower   = -90;
    // the power level sample points
    protected TreeMap<PowerLocationSample.GeoKey, Float>  pointMap   = null;
    
    /**
     * Shared paints whose colors are reset for each cell in render, so the constructor colors hold
     * only until the first cell is drawn.
     */
    protected Paint cellPaint = null, cellOutlinePaint = null;
    
    protected ReentrantLock addLock              = new ReentrantLock();
    
    public PowerTrailWWOverlay() {
        
        pointMap = new TreeMap<PowerLocationSample.GeoKey, Float>();
        
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(Color.YELLOW);
        cellPaint.setAlpha(100);
        cellPaint.setAntiAlias(true);
        
        cellOutlinePaint = new Paint();
        cellOutlinePaint.setStyle(Paint.Style.STROKE);
        cellOutlinePaint.setColor(Color.RED);
        cellPaint.setStrokeWidth(1);
        cellOutlinePaint.setAlpha(200);
        cellOutlinePaint.setAntiAlias(true);
    }

    public void clear() {
    	addLock.lock();
    	try {
            pointMap.clear();
    	} finally {
    		addLock.unlock();
    	}
    }
    
    /**
     * Samples that map to an equal GeoKey merge by keeping the larger power. The lookup and the
     * put run under the lock that render and clear hold.
     */
    public void addSample(double lat, double lon, float power) {
        PowerLocationSample.GeoKey key = new PowerLocationSample.GeoKey(lat, lon);
        addLock.lock();
        try {
        Float v = pointMap.get(key);
        
        if (v == null) {
                pointMap.put(key, power);
        } else {
            // Example: samples of -80 and then -95 at the same key leave -80.
            pointMap.put(key, Math.max(v, power));
        }
        } finally {
            addLock.unlock();
        }
    }
    
    /**
     * GeoPoint holds microdegrees, so dividing by 1e6 gives degrees, which become radians before
     * the base class maps them into a w by h canvas for sector s.
     */
    public PointF getPoint(Sector s, int w, int h, GeoPoint gp) {
    	final double lat = Angle.fromDegreesLatitude(
    		gp.getLatitudeE6() / 1e6).radians;
        final double lon = Angle.fromDegreesLongitude(
        		gp.getLongitudeE6() / 1e6).radians;
    	
    	float x = lonToX(s, w, lon);
        float y = latToY(s, h, lat);
        
        return new PointF(x, y);
	}

	@Override
    protected void render(Sector s, Canvas canvas) {
        // entrySet is a live view of the map; it is iterated only after the lock below is taken.
        Set<Map.Entry<PowerLocationSample.GeoKey, Float>> entries = pointMap.entrySet();
        
        addLock.lock();
        try {
            for (Map.Entry<PowerLocationSample.GeoKey, Float> me : entries) {
            	// The key value times 10 is used as a GeoPoint microdegree value, so each cell
            	// spans 10 microdegrees (0.00001 degrees) per side. Example: comparableLat 4512345
            	// gives 45123450, and the far corner lies at 45123460.
            	final int lat = me.getKey().comparableLat * 10;
            	final int lon = me.getKey().comparableLon * 10;
            	final int next = 10;
            	GeoPoint p1 = new GeoPoint(lat, lon);
            	// Corners p1, p3, p2, p4 trace the key's cell: the key truncates toward zero, so
            	// the cell reaches 10 units away from zero in each axis.
            	GeoPoint p2 = new GeoPoint(lat + (lat < 0 ? -next : next), lon + (lon < 0 ? -next : next));
            	GeoPoint p3 = new GeoPoint(lat + (lat < 0 ? -next : next), lon);
            	GeoPoint p4 = new GeoPoint(lat, lon + (lon < 0 ? -next : next));
            	
            	PointF p1p = getPoint(s, canvas.getWidth(),
            			canvas.getHeight(), p1);
            	PointF p2p = getPoint(s, canvas.getWidth(),
            			canvas.getHeight(), p2);
            	PointF p3p = getPoint(s, canvas.getWidth(),
            			canvas.getHeight(), p3);
            	PointF p4p = getPoint(s, canvas.getWidth(),
            			canvas.getHeight(), p4);
            	
            	Path cellPath = new Path();
            	cellPath.moveTo(p1p.x, p1p.y);
            	cellPath.lineTo(p3p.x, p3p.y);
            	cellPath.lineTo(p2p.x, p2p.y);
            	cellPath.lineTo(p4p.x, p4p.y);
            	cellPath.close();
            	
            	// Power maps linearly, so -160 gives 0 and -50 gives 1, and anything above -50 is
            	// capped at 1. Example: -105 gives 0.5 and a hue of 120, which is green.
            	float mag = (me.getValue() + 160f) / 110f;
            	
                if (mag > 1.0f) {
                    mag = 1.0f;
                }
                
                // hue goes from blue (weak) to red (strong)
                final float deg = (1 - mag) * 240;
                
                final float[] hsv = new float[] { deg, 1.0f, 1.0f };
                
                // The alpha of 200 set here is replaced below: the fill uses 50 so the imagery
                // shows through, and the outline uses 200.
                int magColor = Color.HSVToColor(200, hsv);
                
                cellPaint.setColor(magColor);
                cellPaint.setAlpha(50);
                canvas.drawPath(cellPath, cellPaint);
                cellOutlinePaint.setColor(magColor);
                cellOutlinePaint.setAlpha(200);
                canvas.drawPath(cellPath, cellOutlinePaint);
            }
        } finally {
            addLock.unlock();
        }
        
    }
}
